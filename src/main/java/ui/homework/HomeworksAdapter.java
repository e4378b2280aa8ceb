/*
 * Adapts the owner's HomeworkItem list to the expandable list library: each item is a parent row
 * bound by LessonViewHolder, and its shared Homework children are bound by HomeworkViewHolder. The
 * owner edits the list and then calls a notify method. Group edits all become a full parent
 * rebuild that keeps expansion, while drags only set changed, so the rebuild waits for refresh or
 * notifyChanged. recyclerView is held while attached so removeAt can reach a card on screen, and
 * clicks go to the HomeworkActionListener.
 */
package ui.homework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.gson.Gson;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import app.chat.ColorUtils;
import app.homework3.Homework;
import app.homework3.HomeworkItem;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.FileInfo;
import app.sync.MigrationState;
import app.wilma.adapters.AttachmentPreviewAdapter;
import html.ContentDecoder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Expandable homework list: each HomeworkItem is a card (LessonViewHolder) for a course's latest
 * homework, and expands into the homework the class shared for it. The list given to the
 * constructor is the owner's own and is edited in place by it; the notify methods below tell the
 * adapter what changed.
 */
public class HomeworksAdapter extends ExpandableRecyclerAdapter<HomeworkItem, Homework, LessonViewHolder, HomeworksAdapter.HomeworkViewHolder> {

    /**
     * The same list the library was given; getItems returns it so the owner can edit it in place.
     */
    private final List<HomeworkItem> items;
    /**
     * Must be set before rows are created and bound: parent cards receive it when they are
     * created, and click handlers call it without a null check.
     */
    private HomeworkActionListener listener;
    /**
     * The list of checked (done) homework: its cards can be unchecked but not edited.
     */
    private boolean checkable = false;
    /**
     * Set when groups were added, removed or moved; the next refresh rebuilds the rows.
     */
    private boolean changed = false;
    /**
     * Set only while the adapter is attached to a RecyclerView; removeAt does nothing while it is
     * null.
     */
    private RecyclerView recyclerView;

    public HomeworksAdapter(List<HomeworkItem> items) {
        // The library keeps this list for its own row bookkeeping, so every edit by the owner must
        // be followed by a notify call.
        super(items);
        this.items = items;
    }

    public List<HomeworkItem> getItems() {
        return items;
    }

    /**
     * The number of groups, whether or not they are expanded.
     */
    public int getCount() {
        return items.size();
    }

    public void setActionListener(HomeworkActionListener listener) {
        this.listener = listener;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        // Rebuilds every row so each card is bound again with the new edit flag.
        notifyParentDataSetChanged(true);
    }

    public void setChanged(boolean changed) {
        // Only marks the change; nothing is redrawn until refresh or notifyChanged.
        this.changed = changed;
    }

    /**
     * Applies a pending change of the groups, keeping each group's expansion, or else redraws the
     * rows.
     */
    public void refresh() {
        if (changed) {
            changed = false;
            notifyParentDataSetChanged(true);
        } else {
            // With no pending group change, the existing rows are only bound again in place.
            notifyDataSetChanged();
        }
    }

    /**
     * Applies a pending change of the groups, if there is one.
     */
    public void notifyChanged() {
        if (changed) {
            changed = false;
            notifyParentDataSetChanged(true);
        }
    }

    /**
     * Rebuilds the rows from the groups, keeping each group's expansion when asked to.
     */
    public void refreshItems(boolean preserveExpansion) {
        changed = false;
        // With false, the groups go back to their initial expansion state.
        notifyParentDataSetChanged(preserveExpansion);
    }

    public void registerObserver(RecyclerView.AdapterDataObserver observer) {
        // The same as registerAdapterDataObserver, under this name.
        registerAdapterDataObserver(observer);
    }

    /**
     * A group row was dragged from one position to another; the owner has already moved it in the
     * list. The rows are rebuilt when the drag ends (notifyChanged).
     */
    public void moveItem(int fromPosition, int toPosition) {
        changed = true;
        // Only the rows move on screen; the library's own row list is brought up to date by the
        // rebuild that changed triggers later.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Folds the group whose card is at this row, so that only group cards take part in a drag.
     */
    public void removeAt(int adapterPosition) {
        // A holder that is being removed or has not been laid out reports NO_POSITION.
        if (recyclerView == null || adapterPosition == RecyclerView.NO_POSITION) return;
        // Returns null when the row is off screen, and then nothing is folded.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        // Folding goes through the holder's own click handling, the same path as a tap on the
        // card, so the library records the collapse.
        if (holder instanceof LessonViewHolder && ((LessonViewHolder) holder).isExpanded()) {
            ((LessonViewHolder) holder).onClick(holder.itemView);
        }
    }

    /**
     * The group at this position was removed from the list.
     */
    public void removeItemAt(int position) {
        // The position is not passed on: every group edit ends in the same full rebuild that keeps
        // expansion.
        notifyParentDataSetChanged(true);
    }

    public void removeItem(int position) {
        removeItemAt(position);
    }

    public void notifyGroupRemoved(int position) {
        removeItemAt(position);
    }

    /**
     * A group was put back into the list at this position.
     */
    public void insertItem(int position) {
        // As with removal, this is a full rebuild that keeps expansion; the group must already be
        // back in the list before the call.
        notifyParentDataSetChanged(true);
    }

    public void restoreItem(int position) {
        insertItem(position);
    }

    public void notifyGroupInserted(int position) {
        insertItem(position);
    }

    /**
     * A shared homework was removed from the group at groupPosition.
     */
    public void notifyChildRemoved(int groupPosition, int childPosition) {
        // A child removal also rebuilds everything, so the group's remaining children are read
        // again from the list.
        notifyParentDataSetChanged(true);
    }

    public void removeChild(int groupPosition, int childPosition) {
        notifyChildRemoved(groupPosition, childPosition);
    }

    public void updateChild(int groupPosition, int childPosition) {
        // Unlike the removal paths, a changed child is bound again in place; the positions are the
        // group's index and the child's index within it.
        notifyChildChanged(groupPosition, childPosition);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so removeAt can look up holders, and cleared on detach so the adapter no longer
        // holds the view.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listener is handed over when the holder is created, not when it is bound.
        return new LessonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.homeworkcard, parent, false), listener);
    }

    @NonNull
    @Override
    public HomeworkViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Children use the same homeworkcard layout as groups; the holder hides the controls only
        // groups have.
        return new HomeworkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.homeworkcard, parent, false));
    }

    /**
     * The check button reports the group with its position at bind time and its current row.
     * A long press reports the group's own homework with child position -1.
     */
    @Override
    public void onBindParentViewHolder(@NonNull LessonViewHolder holder, int parentPosition, @NonNull HomeworkItem item) {
        // !checkable is passed as the edit flag, so cards in the checked list cannot be edited.
        holder.bind(item, new DismissListener() {
            @Override
            public void onDismiss() {
                // parentPosition is fixed at bind time, while getBindingAdapterPosition reads the
                // row now; they differ after drags or removals, and the latter is NO_POSITION once
                // the row is gone.
                listener.onHomeworkChecked(item, parentPosition, holder.getBindingAdapterPosition());
            }
        }, !checkable, parentPosition);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getTeachersOriginal supplies the group's own homework, and child position -1
                // marks it as not a shared one.
                listener.onItemAction(item.getTeachersOriginal(), parentPosition, -1);
                return true;
            }
        });
    }

    @Override
    public void onBindChildViewHolder(@NonNull HomeworkViewHolder holder, int parentPosition, int childPosition, @NonNull Homework child) {
        // The course comes from the parent, so the child card shows the same course name and
        // colour as its group.
        holder.bind(child, items.get(parentPosition).getCourse(), parentPosition, childPosition, !checkable, listener);
    }

    /**
     * What the rows report to the screen. Positions are the group's index in the list and the
     * child's index in the group (-1 for the group's own homework).
     */
    public interface HomeworkActionListener {
        /**
         * Edit was chosen for a homework the user wrote.
         */
        void onItemClick(Homework homework, int position, int childPosition);

        /**
         * Delete was chosen for a homework the user wrote.
         */
        void onLessonClick(Homework homework, int position, int childPosition);

        /**
         * A card was long-pressed; item is the group's own homework or the shared homework.
         */
        void onItemAction(Object item, int position, int childPosition);

        /**
         * The check button of a group was pressed; adapterPosition is the card's current row.
         */
        void onHomeworkChecked(HomeworkItem item, int position, int adapterPosition);

        /**
         * An attachment preview was tapped; position, file and bitmap are passed on unchanged from
         * AttachmentPreviewAdapter.
         */
        void onAttachmentClick(int position, FileInfo file, Bitmap bitmap);
    }

    /**
     * The check button of a group card.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * A homework shared by a classmate, shown under its course's card on a card of the same
     * layout and colour.
     */
    public static class HomeworkViewHolder extends ChildViewHolder<Homework> {
        private final CardView rootCard;
        private final TextView titleView;
        private final TextView dateView;
        private final TextView authorView;
        private final TextView contentView;
        private final ImageView typeIcon;
        private final View editPanel;
        private final RecyclerView attachmentsView;

        public HomeworkViewHolder(View view) {
            super(view);
            rootCard = view.findViewById(R.id.rootCard);
            // The card layout is shared, so its ids do not match their use here: serverName holds
            // the course, serverStatus the date and serverUrl the author.
            titleView = view.findViewById(R.id.serverName);
            dateView = view.findViewById(R.id.serverStatus);
            authorView = view.findViewById(R.id.serverUrl);
            contentView = view.findViewById(R.id.homeworkContent);
            typeIcon = view.findViewById(R.id.typeIcon);
            editPanel = view.findViewById(R.id.editPanel);
            attachmentsView = view.findViewById(R.id.attachmentsView);
            // Only groups are checked off or expanded.
            view.findViewById(R.id.checkDone).setVisibility(View.GONE);
            view.findViewById(R.id.dropdown).setVisibility(View.GONE);
        }

        /**
         * The card takes the course's colour, or the user's homework background colour, as the
         * group cards do.
         */
        private static int cardColor(Context context, Course course) {
            AccountRepository repo = AccountRepository.getInstance(context);
            // Reads the stored migration state (user value 6) as JSON; a missing value gives null
            // and falls through to the background colour below.
            MigrationState state = new Gson().fromJson(repo.getCurrentUserValue(6), MigrationState.class);
            if (state != null && state.getShown() && course != null) {
                // Stays "" if hashing fails, and then the hash below is 0.
                String md5 = "";
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    // MD5 of the course id's decimal text, as hex. BigInteger drops leading zeros,
                    // so the loop pads the string back to 32 digits.
                    md5 = new BigInteger(1, digest.digest(String.valueOf(course.getCourseId()).getBytes())).toString(16);
                    while (md5.length() < 32) {
                        md5 = "0" + md5;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int hash = 0;
                for (int i = 0; i < md5.length(); i++) {
                    // Computes hash * 31 + char, letting int overflow wrap; the same course id
                    // therefore always gives the same colour.
                    hash = md5.charAt(i) + ((hash << 5) - hash);
                }
                // Masking keeps the low 24 bits, so %06X always gives six hex digits and
                // parseColor receives an opaque #RRGGBB.
                return Color.parseColor(String.format("#%06X", (0xFFFFFF & hash)));
            }
            // Otherwise the user's chosen homework colour is used; when none is stored, the
            // theme's primary colour is saved as the default, so later binds read it directly.
            String bg = repo.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);
            if (bg == null || bg.isEmpty()) {
                bg = String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)));
                repo.setCurrentKeyValue(AuthenticatorService.custHomeworkBgKey, bg);
            }
            // A stored string that parseColor cannot read throws here.
            return Color.parseColor(bg);
        }

        public void bind(final Homework homework, Course course, final int groupPosition, final int childPosition, boolean edit, final HomeworkActionListener listener) {
            Context context = itemView.getContext();
            int background = cardColor(context, course);
            rootCard.setCardBackgroundColor(background);
            // Text and icons take the colour LessonViewHolder picks to contrast with the card, so
            // child and group cards match.
            int color = LessonViewHolder.contrastColor(background);

            titleView.setText(course != null ? course.getCourseName() : context.getString(R.string.unknown_course));
            authorView.setText(homework.getCreator() != null ? homework.getCreator().getName() : "");
            // Day.month.two-digit year in the device locale, or empty when the homework has no
            // creation date.
            dateView.setText(homework.getCreated() != null ? new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(homework.getCreated()) : "");
            contentView.setText(homework.getContent() != null ? ContentDecoder.decode(homework.getContent()).getText() : "");
            contentView.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.ic_student);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setColorFilter(color);
            titleView.setTextColor(color);
            authorView.setTextColor(color);
            dateView.setTextColor(color);
            contentView.setTextColor(color);

            // Only the writer can edit or delete a shared homework.
            ChildProfile profile = AccountRepository.getInstance(context).getMergedCurrentProfile();
            // Editing needs an editable list and a creator who matches the signed-in profile on
            // both primus id and user type; a null creator never matches.
            if (edit && homework.getCreator() != null && homework.getCreator().getPrimusId() == profile.getPrimusId() && homework.getCreator().getType() == profile.getType()) {
                editPanel.setVisibility(View.VISIBLE);
                ImageView editButton = editPanel.findViewById(R.id.edit);
                ImageView deleteButton = editPanel.findViewById(R.id.delete);
                editButton.setColorFilter(color);
                deleteButton.setColorFilter(color);
                // Handlers are set again on every bind, so a recycled card always reports the
                // homework bound last.
                editButton.setOnClickListener(v -> listener.onItemClick(homework, groupPosition, childPosition));
                deleteButton.setOnClickListener(v -> listener.onLessonClick(homework, groupPosition, childPosition));
            } else {
                // Hidden explicitly because a recycled holder may still show the panel from an
                // earlier row.
                editPanel.setVisibility(View.GONE);
            }

            if (homework.getAttachments() != null && !homework.getAttachments().isEmpty()) {
                attachmentsView.setVisibility(View.VISIBLE);
                // A new horizontal layout manager and adapter are created on every bind.
                attachmentsView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                attachmentsView.setAdapter(new AttachmentPreviewAdapter(context, homework.getAttachments(), new AttachmentPreviewAdapter.OnAttachmentClickListener() {
                    @Override
                    public void onAttachmentClick(int pos, FileInfo item, Bitmap bitmap) {
                        listener.onAttachmentClick(pos, item, bitmap);
                    }
                }));
            } else {
                // Hidden for the same recycling reason as the edit panel.
                attachmentsView.setVisibility(View.GONE);
            }

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Reports the shared homework itself with its child position, unlike the group
                    // card, which reports its own homework with -1.
                    listener.onItemAction(homework, groupPosition, childPosition);
                    return true;
                }
            });
        }
    }
}
