/*
 * Done-button handler of the delete confirmation sheet. It holds the tapped homework, its row
 * position and its child position, which is -1 for a top-level row. On click it locks the sheet
 * and sends the delete request with the account's server URL, cookies and role.
 * DeleteHomeworkCallback dismisses the sheet when the reply arrives.
 */
package app.homework2;

import android.view.View;

import app.dialog.SheetDialog;

import app.homework3.Homework;

class DeleteHomeworkListener implements SheetDialog.Builder.OnSheetButtonClickListener {
    final HomeworksFragment fragment;
    final int childIndex;
    final int homeworkIndex;
    final Homework homework;

    DeleteHomeworkListener(final HomeworksFragment fragment, final int childIndex, final int homeworkIndex, final Homework homework) {
        this.fragment = fragment;
        this.childIndex = childIndex;
        this.homeworkIndex = homeworkIndex;
        this.homework = homework;
    }

    public void onClick2(SheetDialog dialog, View button) {
        // Both buttons are disabled and cancelling is blocked, so neither a second delete nor a
        // dismissal can happen while the request runs.
        dialog.getCloseButton().setEnabled(false);
        dialog.getDoneButton().setEnabled(false);
        dialog.getDialog().setCancelable(false);
        dialog.getProgressBar().setIndeterminate(true);
        dialog.getProgressBar().setVisibility(View.VISIBLE);
        this.fragment.wilmaService.deleteHomework(new DeleteHomeworkCallback(this, dialog), this.fragment.account.getWilmaServerUrl(), this.fragment.account.getCookies(), this.fragment.account.toFormRole(), homework);

    }
}
