/*
 * Supplies swipe behavior for the grouped message list: dragging never reorders rows, and while a
 * row is swiped it is painted with a delete action for a left swipe and an archive or unarchive
 * action for a right swipe. Which right action is shown depends on the folder of the message
 * matching the row, found by scanning every folder of the GroupedMessageAdapter. Subclasses supply
 * what a finished swipe does, since onSwiped is left abstract.
 */
package app.messages.list;

import android.content.Context;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.Message3;

public abstract class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    private String tag = SwipeActionCallback.class.getCanonicalName();
    private Context context;
    /**
     * Source of the folders and their messages that onChildDraw scans to find the swiped row's
     * message.
     */
    private GroupedMessageAdapter messageSource;

    protected SwipeActionCallback(int dragDirs, int swipeDirs, Context context, GroupedMessageAdapter messageSource) {
        super(dragDirs, swipeDirs);
        this.context = context;
        this.messageSource = messageSource;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves a row.
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    // Decorates the swiped row with delete and archive/unarchive actions, depending on the message's folder.
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The base call applies the swipe offset to the row; the decorator then paints the area
        // the row uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Runs on every frame of a swipe and scans all messages in all folders, matching each
        // message id against the row view's id; a row with no match gets no decoration, and every
        // match paints again.
        for (FolderItem f : messageSource.getFolders()) {
            for (Message3 message3 : f.getMessageList()) {
                if (message3.getId() == viewHolder.itemView.getId()) {
                    // Any folder other than "archive" offers move to archive on a right swipe,
                    // while an archived message offers unarchive instead; the left swipe is delete
                    // in both cases.
                    if (!message3.getFolder().equals("archive")) {
                        new it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator.Builder(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                .addSwipeLeftBackgroundColor(ContextCompat.getColor(context, R.color.deleteswipe))
                                .addSwipeRightBackgroundColor(ContextCompat.getColor(context, R.color.archiveswipe))
                                .addSwipeLeftActionIcon(R.drawable.ic_delete)
                                .addSwipeRightActionIcon(R.drawable.ic_wilma_archive)
                                .addSwipeLeftLabel(context.getString(R.string.delete))
                                .addSwipeRightLabel(context.getString(R.string.wilma_move_to_archive))
                                .setSwipeRightLabelColor(ContextCompat.getColor(context, android.R.color.black))
                                .setSwipeLeftLabelColor(ContextCompat.getColor(context, android.R.color.white))
                                .create()
                                .decorate();
                    } else {
                        new it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator.Builder(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                .addSwipeLeftBackgroundColor(ContextCompat.getColor(context, R.color.deleteswipe))
                                .addSwipeRightBackgroundColor(ContextCompat.getColor(context, R.color.archiveswipe))
                                .addSwipeLeftActionIcon(R.drawable.ic_delete)
                                .addSwipeRightActionIcon(R.drawable.ic_unarchive_msg_action)
                                .addSwipeLeftLabel(context.getString(R.string.delete))
                                .addSwipeRightLabel(context.getString(R.string.wilma_unarchive))
                                .setSwipeRightLabelColor(ContextCompat.getColor(context, android.R.color.black))
                                .setSwipeLeftLabelColor(ContextCompat.getColor(context, android.R.color.white))
                                .create()
                                .decorate();
                    }
                }
            }
        }
    }
}
