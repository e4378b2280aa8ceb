/*
 * Shows teacher Info entries as cards in the theme's primary color, each with a name, an optional
 * job detail and a circular profile image loaded by Picasso. Image URLs come from the WilmaClient2
 * session store, built from the teacher's code, the teacher account type, and the cookies and
 * server URL of the ChildProfile given at construction. Taps on a card go to
 * OnTeacherClickListener. reloadProfileImages lets the caller re-show the image views of rows
 * already laid out.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.squareup.picasso.Picasso;

import app.chat.AccountType;
import app.chat.CircleTransformation;
import app.chat.ColorUtils;
import app.model2.ChildProfile;
import app.model5.Info;
import app.wilma.WilmaClient2;

import java.util.List;

public class TeacherAdapter extends RecyclerView.Adapter<TeacherAdapter.TeacherViewHolder> {
    private final List<Info> teachers;
    private final Context context;
    private final OnTeacherClickListener listener;
    private final ChildProfile settings;
    private final boolean showProfileImages;
    private final WilmaClient2 sessionStore;

    public TeacherAdapter(Context context, List<Info> teachers, OnTeacherClickListener listener, boolean showProfileImages, ChildProfile settings, WilmaClient2 sessionStore) {
        this.context = context;
        this.teachers = teachers;
        this.listener = listener;
        this.showProfileImages = showProfileImages;
        this.settings = settings;
        this.sessionStore = sessionStore;
    }

    // Black or white text, depending on the perceived brightness of the background color
    public static int pickContrastColor(int color) {
        // Uses the same weighting as the observation category picker, but with a threshold of 128.
        // Pure red weighs about 76.2 and gets white text; mid grey (128, 128, 128) weighs exactly
        // 128 and gets black.
        final float weight = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0f;
        if (weight >= 128) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    private void loadProfileImage(Info info, TeacherViewHolder holder) {
        // The image view is made visible on every bind, before the load starts.
        holder.profileImage.setVisibility(View.VISIBLE);

        // Picasso loads the URL, applies CircleTransformation and sets the result on the view; the
        // last argument passed to getProfileImageUrl is false.
        Picasso.get()
                .load(sessionStore.getProfileImageUrl(info.getCode(), AccountType.TEACHER.getValue(), settings.getCookies(), settings.getWilmaServerUrl(), false))
                .transform(new CircleTransformation())
                .into(holder.profileImage);
    }

    public void reloadProfileImages(RecyclerView view) {
        // Only a LinearLayoutManager works here: another manager type makes the cast throw
        // ClassCastException, and a missing one returns early.
        LinearLayoutManager lm = ((LinearLayoutManager) view.getLayoutManager());
        if (lm == null) {
            return;
        }
        // Scanning starts three positions before the last visible one, so if the last visible item
        // is 10 the loop covers 7 to the end. Positions without an attached holder return null and
        // are skipped.
        int firstVisiblePosition = lm.findLastVisibleItemPosition() - 3;
        for (int i = firstVisiblePosition; i < teachers.size(); i++) {
            TeacherAdapter.TeacherViewHolder profileHolder = (TeacherViewHolder) view.findViewHolderForAdapterPosition(i);
            if (profileHolder != null) {
                profileHolder.profileImage.setVisibility(View.VISIBLE);
                // Only visibility and a redraw are requested; no new Picasso load is started here.
                profileHolder.profileImage.invalidate();
            }
        }
    }

    @Override
    public void onBindViewHolder(TeacherViewHolder holder, int position) {
        Info teacher = this.teachers.get(position);
        // Resolved from the theme on each bind, so every card shares this background and its
        // contrast text color.
        int colorPrimary = ColorUtils.resolveAttrColor(this.context, R.attr.colorPrimary);

        holder.cardView.setCardBackgroundColor(colorPrimary);
        int textContrast = pickContrastColor(colorPrimary);
        holder.nameText.setTextColor(textContrast);
        holder.jobText.setTextColor(textContrast);

        holder.nameText.setText(teacher.getLabel());
        // An empty detail hides the job line; the text is still set in both cases.
        if (!teacher.getDetail().isEmpty()) {
            holder.jobText.setVisibility(View.VISIBLE);
        } else {
            holder.jobText.setVisibility(View.GONE);
        }
        holder.jobText.setText(teacher.getDetail());
        // The listener is attached to the card rather than the whole item view, and it captures
        // the bind-time position.
        holder.cardView.setOnClickListener(v -> listener.onTeacherClick(position, teacher));
        loadProfileImage(teacher, holder);
    }

    public interface OnTeacherClickListener {
        void onTeacherClick(int position, Info teacher);
    }

    @Override
    public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(com.lorvavo.alrara.R.layout.wilma_teacher, parent, false);
        return new TeacherViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.teachers.size();
    }

    public class TeacherViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView jobText;
        CardView cardView;
        ImageView profileImage;

        TeacherViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(com.lorvavo.alrara.R.id.teacherName);
            jobText = itemView.findViewById(com.lorvavo.alrara.R.id.teacherJob);
            cardView = itemView.findViewById(com.lorvavo.alrara.R.id.rootCard);
            profileImage = itemView.findViewById(com.lorvavo.alrara.R.id.teacherProfile);
        }
    }
}
