package app.messages.list;

import android.content.Context;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.Message3;

/**
 * Left abstract, so subclasses supply the remaining callbacks.
 */
public abstract class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    private String tag = SwipeActionCallback.class.getCanonicalName();
    private Context context;
    private GroupedMessageAdapter messageSource;

    protected SwipeActionCallback(int dragDirs, int swipeDirs, Context context, GroupedMessageAdapter messageSource) {
        super(dragDirs, swipeDirs);
        this.context = context;
        this.messageSource = messageSource;
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int D(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.D(recyclerView, viewHolder);
    }

    // Decorates the swiped row with delete and archive/unarchive actions, depending on the message's folder.
    @Override
    public void u(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // The row's message is found by comparing message ids with the item view's id, so each row
        // must carry its message id as its view id. Every folder is scanned, and each match draws
        // once.
        for (FolderItem f : messageSource.getFolders()) {
            for (Message3 message3 : f.getMessageList()) {
                if (message3.getMessageId() == viewHolder.itemView.getId()) {
                    // Messages in any folder other than archive offer archiving, and archived
                    // messages offer unarchiving instead. Both keep the same delete action and
                    // colors.
                    if (!message3.getFolder().equals("archive")) {
                        new on.a_2.a_3(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                .b(ContextCompat.c(context, R.color.deleteswipe))
                                .e(ContextCompat.c(context, R.color.archiveswipe))
                                .a(R.drawable.ic_delete)
                                .d(R.drawable.ic_wilma_archive)
                                .c(context.getString(R.string.delete))
                                .f(context.getString(R.string.wilma_move_to_archive))
                                .i(ContextCompat.c(context, android.R.color.black))
                                .h(ContextCompat.c(context, android.R.color.white))
                                .g()
                                .a();
                    } else {
                        new on.a_2.a_3(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                .b(ContextCompat.c(context, R.color.deleteswipe))
                                .e(ContextCompat.c(context, R.color.archiveswipe))
                                .a(R.drawable.ic_delete)
                                .d(R.drawable.ic_unarchive_msg_action)
                                .c(context.getString(R.string.delete))
                                .f(context.getString(R.string.wilma_unarchive))
                                .i(ContextCompat.c(context, android.R.color.black))
                                .h(ContextCompat.c(context, android.R.color.white))
                                .g()
                                .a();
                    }
                }
            }
        }
    }
}
