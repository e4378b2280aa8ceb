/*
 * Draws a folder header row, showing the title with its message count and the folder icon, and
 * forwards taps on the icon to an OnFolderClickListener with the position given at bind.
 */
package app.messages.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class FolderViewHolder extends ParentViewHolder {

    private TextView folderNameView;
    private ImageView folderIconView;


    public FolderViewHolder(View itemView) {
        super(itemView);

        folderNameView = itemView.findViewById(R.id.foldername);
        folderIconView = itemView.findViewById(R.id.foldericon);

    }

    /**
     * Called on each bind; position is captured as given, so the listener sees the value from the
     * latest bind of this holder.
     */
    public void bind(final FolderItem folderItem,
                     final int position,
                     final OnFolderClickListener listener) {
        // The count is the list size at bind time, so the row must be rebound after messages are
        // added or removed.
        folderNameView.setText(itemView.getContext().getString(R.string.wilma_messagefolder, folderItem.getTitle(), String.valueOf(folderItem.getMessageList().size())));
        folderIconView.setImageResource(folderItem.getIconResId());
        // In dark mode the icon gets a white tint on every bind.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            ThemeUtils.tintImageWhite(folderIconView);
        }

        // handle click
        folderIconView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                listener.onFolderClick(folderItem, position);
            }
        });
    }

    public interface OnFolderClickListener {
        /**
         * Called when a folder icon is clicked.
         * @param folderItem the folder item that was clicked.
         * @param position position of the folder.
         */
        void onFolderClick(FolderItem folderItem, int position);
    }
}
