/*
 * Confirm-button handler of the delete sheet: it locks the sheet and starts the server delete for
 * the stored homework, passing itself to the callback so the positions travel with the request.
 */
package app.homepage.schedule;

import android.view.View;

import app.dialog.SheetDialog;
import app.homework3.Homework;

class HomeworkDeleteListener implements SheetDialog.Builder.OnSheetButtonClickListener {
    final HomeworkFragment fragment;
    final int childPosition;
    final int position;
    final Homework homework;

    HomeworkDeleteListener(HomeworkFragment fragment, int childPosition, int position, Homework homework) {
        this.fragment = fragment;
        this.childPosition = childPosition;
        this.position = position;
        this.homework = homework;
    }

    @Override
    public void onClick2(SheetDialog dialog, View button) {
        final SheetDialog dial = dialog;
        // Both buttons are disabled and the sheet is made non-cancelable, so it cannot close or
        // fire twice while the request runs; the callback dismisses it.
        dial.getCloseButton().setEnabled(false);
        dial.getDoneButton().setEnabled(false);
        dial.getDialog().setCancelable(false);
        dial.getProgressBar().setIndeterminate(true);
        dial.getProgressBar().setVisibility(View.VISIBLE);
        fragment.wilmaService.deleteHomework(new HomeworkDeleteCallback(this, dial), fragment.sessionInfo.getWilmaServerUrl(), fragment.sessionInfo.getCookies(), fragment.sessionInfo.toFormRole(), homework);
    }
}
