/*
 * Receives the result of a homework delete request started from the confirmation sheet, and
 * dismisses the sheet on either outcome. On success it removes the deleted entry from the
 * fragment's adapter list, using the positions stored on the listener, and then reloads. On error
 * it hands the response to the fragment. Only the delete and error callbacks act.
 */
package app.homepage.schedule;

import app.dialog.SheetDialog;
import app.homework3.Homework;
import app.homework3.HomeworkItem;
import app.model2.FileInfo;
import app.schedule2.DashboardData;
import app.wilma.WilmaClient2;

import java.util.HashMap;
import java.util.List;

class HomeworkDeleteCallback implements WilmaClient2.HomeworkCallback {
    final HomeworkDeleteListener listener;
    final SheetDialog sheetDialog;

    HomeworkDeleteCallback(HomeworkDeleteListener listener, SheetDialog sheetDialog) {
        this.listener = listener;
        this.sheetDialog = sheetDialog;
    }

    @Override
    public void onHomeworkEdited(Homework homework, int code) {
    }

    @Override
    public void onHomeworkAdded(Homework homework, int code) {

    }

    @Override
    public void onHomeworkDeleted(int code) {
        sheetDialog.getDialog().dismiss();
        int childPositionFinal = listener.childPosition;
        List<HomeworkItem> homeworksFinal = listener.fragment.adapter.getItems();
        // A child position of -1 marks a whole group, so the group is removed and the adapter
        // fully refreshed; otherwise only the child at that index leaves its group.
        if (childPositionFinal == -1) {
            homeworksFinal.remove(listener.position);
            listener.fragment.adapter.refreshItems(true);
        } else {
            homeworksFinal.get(listener.position).getItems().remove(listener.childPosition);
            listener.fragment.adapter.notifyChildRemoved(listener.position, listener.childPosition);
        }
        listener.fragment.loadHomeworks(false);
    }

    @Override
    public void onError(HashMap<String, String> res, int code) {
        sheetDialog.getDialog().dismiss();
        listener.fragment.onError(res, code);
    }

    @Override
    public void onAttachmentsLoaded(List<FileInfo> files, int pos) {
    }

    @Override
    public void onDashboardLoaded(DashboardData data, int reqId) {
    }
}
