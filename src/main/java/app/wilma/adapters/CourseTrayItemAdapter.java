/*
 * Renders one group's tray items as coloured progress buttons: a tap hands the item to the
 * CourseSelectListener, while a long press toggles its selection through WilmaClient2. The toggle
 * is optimistic: the item flips locally, and the button spins and stays disabled until the server
 * answers. On success the row is rebound and the button restored. On error the flip is undone once
 * the button animation ends, and a retry dialog can start the whole toggle again.
 */
package app.wilma.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.lorvavo.alrara.R;

import app.chat.AnimationCallback;
import app.chat.Animator2;
import app.model2.ChildProfile;
import app.model3.Pair;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import coursetray.CourseTray;
import coursetray.TrayItem;
import traydetail.TrayDetail;

import java.util.HashMap;
import java.util.List;

public class CourseTrayItemAdapter extends RecyclerView.Adapter<CourseTrayItemAdapter.ItemViewHolder> {
    final Context context;
    final List<TrayItem> items;
    private final ChildProfile callback;
    private final CourseSelectListener listener;
    /**
     * Shared client from WilmaClient2.getInstance; it sends the toggle request.
     */
    private final WilmaClient2 storage;

    public CourseTrayItemAdapter(Context context, List<TrayItem> items, CourseSelectListener trayListener, ChildProfile callback) {
        this.context = context;
        this.items = items;
        this.listener = trayListener;
        this.callback = callback;
        this.storage = WilmaClient2.getInstance(context);
    }


    /**
     * Same luminance test as the group adapter: a truncated weighted sum of red, green and blue,
     * with black text at 120 or above and white below.
     */
    private int contrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 120 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Expects the item at position to still be the one holder shows, since both the request and
     * every callback reuse this position.
     */
    final void toggleItemSelection(ItemViewHolder holder, int position) {
        TrayItem item = items.get(position);
        boolean oldStatus = item.isSelected();
        // Flips locally first; the request below carries oldStatus, the state before the flip, in
        // a fresh TrayItem copy.
        item.setSelected(!item.isSelected());
        items.set(position, item);
        updateItemView(position, holder);
        holder.button.startAnimation();
        // Stays disabled until a callback re-enables it, so a second long press cannot start an
        // overlapping toggle.
        holder.button.setEnabled(false);
        int color = contrastColor(Color.parseColor(item.getColor()));
        storage.toggleTrayItem(new WilmaClient2.LoginCallback() {
            @Override
            public void onSelectResult(boolean selected, int students, String tid) {
                new StringBuilder().append("el:").append(selected);
                new StringBuilder().append("tid:").append(tid);
                // Rebinds the row, which reruns updateItemView from the now-flipped item.
                notifyItemChanged(position);
                new Animator2().revertButton(holder.button, new AnimationCallback() {
                    @Override
                    public void onComplete() {
                        // Re-enabled only after the revert animation has finished.
                        holder.button.setEnabled(true);
                    }
                });
            }

            @Override
            public void onPairsLoaded(List<Pair> list, int responseCode) {
            }

            @Override
            public void onCourseTraySelected(CourseTray group, int responseCode) {
            }

            @Override
            public void onSelectionCount(boolean selected, int students, String tid) {
            }

            @Override
            public void onError(HashMap<String, String> errors, int responseCode) {
                // Flip the selection back once the button has been reverted
                new Animator2().revertButton(holder.button, new AnimationCallback() {
                    @Override
                    public void onComplete() {
                        item.setSelected(!item.isSelected());
                        items.set(position, item);
                        updateItemView(position, holder);
                    }
                });
                // Unlike the success path, this re-enables the button at once, before the revert
                // animation completes.
                holder.button.setEnabled(true);
                // Requires context to be a FragmentActivity; choosing retry calls
                // toggleItemSelection again with the same holder and position.
                SessionDialogs.showRetryDialog((FragmentActivity) context, errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        toggleItemSelection(holder, position);
                    }

                    @Override
                    public void onScheduleMissing() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                    }

                    @Override
                    public void onRedirect() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }

            @Override
            public void onDetailsLoaded(List<TrayDetail> list, String html, int responseCode) {
            }
        }, callback.getWilmaServerUrl(), callback.getCookies(), callback.toFormRole(), new TrayItem(item.getId(), item.getName(), item.getCaption(), item.getColor(), oldStatus));
    }

    private void onItemClick(TrayItem item, View v) {
        listener.onCourseSelected(item);
    }

    /**
     * Draws the selection state. A selected item gets a leading space and a check drawable tinted
     * with the contrast of its colour; an unselected one shows the bare name and no drawable.
     */
    final void updateItemView(int position, ItemViewHolder holder) {
        TrayItem item = items.get(position);
        int color = contrastColor(Color.parseColor(item.getColor()));
        if (item.isSelected()) {
            holder.button.setText(" " + item.getName());
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_tray_item_selected, context.getTheme());
            // SRC_IN keeps only the drawable's shape, filling its visible pixels with the contrast
            // colour.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            holder.button.setVisibility(View.GONE);
            holder.button.setVisibility(View.VISIBLE);
        } else {
            holder.button.setText(item.getName());
            holder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public interface CourseSelectListener {
        void onCourseSelected(TrayItem item);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        CircularProgressButton button;

        ItemViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.trayItemButton);
        }
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TrayItem item = items.get(position);
        holder.button.setText(item.getName());
        // Color.parseColor throws IllegalArgumentException if the item's colour string is not in a
        // recognised format.
        int color = Color.parseColor(item.getColor());
        int contrast = contrastColor(color);
        holder.button.setBackgroundTintList(ColorStateList.valueOf(color));
        holder.button.setTextColor(contrast);
        holder.button.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        // position is captured at bind time, so the long press toggles whichever item held that
        // index when the row was bound.
        holder.button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleItemSelection(holder, position);
                return true;
            }
        });
        holder.button.setOnClickListener(v -> {
            onItemClick(item, v);
        });
        // Applied last so a selected item's name and drawable override the plain text set above.
        updateItemView(position, holder);
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_course_tray_item, parent, false);
        return new ItemViewHolder(view);
    }



    @Override
    public int getItemCount() {
        return items.size();
    }
}
