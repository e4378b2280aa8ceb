/*
 * Receives the server's reply to a delete started by DeleteHomeworkListener. Only deletion and
 * error act; the other callbacks are empty. On success it dismisses the locked sheet and removes
 * the entry locally, using the listener's row and child indices. It then calls refresh(false) to
 * reload from the server. On error the sheet is dismissed before the fragment shows its session
 * dialogs.
 */
package app.homework2;

import java.util.HashMap;
import java.util.List;

import app.dialog.SheetDialog;

import app.homework3.HomeworkItem;
import app.homework3.Homework;

import app.model2.FileInfo;

import app.schedule2.DashboardData;

import app.wilma.WilmaClient2;


class DeleteHomeworkCallback implements WilmaClient2.HomeworkCallback {
    final DeleteHomeworkListener listener;
    final SheetDialog dialog;

    @Override
    public void onDashboardLoaded(DashboardData response, int code) {

    }

    DeleteHomeworkCallback(final DeleteHomeworkListener listener, final SheetDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onHomeworkAdded(Homework homework, int code) {

    }

    @Override
    public void onHomeworkEdited(Homework homework, int code) {

    }

    @Override
    public void onHomeworkDeleted(int status) {
        dialog.getDialog().dismiss();
        DeleteHomeworkListener deleteHomeworkListener = this.listener;
        int childIndex = deleteHomeworkListener.childIndex;
        List<HomeworkItem> items = deleteHomeworkListener.fragment.homeworkAdapter.getItems();
        // childIndex -1 marks a top-level row, which is removed whole. Otherwise the child is
        // removed from inside row homeworkIndex and the adapter is told through removeChild.
        // Example: homeworkIndex 2 and childIndex 1 remove the second child of the third row. Both
        // indices were captured when the row was tapped, so they must still match the list when
        // the reply arrives.
        if (childIndex == -1) {
            items.remove(this.listener.homeworkIndex);
            this.listener.fragment.homeworkAdapter.setChanged(true);
        } else {
            items.get(this.listener.homeworkIndex).getItems().remove(this.listener.childIndex);
            this.listener.fragment.homeworkAdapter.removeChild(this.listener.homeworkIndex, this.listener.childIndex);
        }
        this.listener.fragment.refresh(false);
    }

    @Override
    public void onAttachmentsLoaded(List<FileInfo> fileInfos, int code) {

    }

    @Override
    public void onError(HashMap<String, String> data, int code) {
        // The sheet is dismissed first because DeleteHomeworkListener made it uncancelable while
        // the request ran.
        dialog.getDialog().dismiss();
        DeleteHomeworkListener deleteHomeworkListener = this.listener;
        HomeworksFragment homeworksFragment = deleteHomeworkListener.fragment;
        homeworksFragment.onError(data, code);
    }
}
