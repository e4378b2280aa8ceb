/*
 * Shows diary entries as cards in a RecyclerView, all in the color from
 * ColorUtils.getPrimaryColor. onBindViewHolder fills in the lesson and the note as rendered HTML,
 * hiding each view when its text is null or empty. It also fills in the date and the teacher name.
 * One contrast color from getContrastTextColor is applied to every text view, and through
 * tintImage to both icons, so all of them stay readable on the card.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.ColorUtils;
import app.model2.DiaryEntry;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.DiaryViewHolder> {
    private final List<DiaryEntry> diaries;
    private final Context context;

    public DiaryAdapter(Context context, List<DiaryEntry> diaries){
        this.context = context;
        this.diaries = diaries;
    }

    /**
     * The cutoff here is 120 rather than the 128 used in the other adapters. A gray of
     * (125,125,125) scores 125, so it gets black text in this list but would get white text where
     * 128 is the cutoff.
     */
    private int getContrastTextColor(int backgroundColor) {
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);

        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;

        return brightness < 120 ? Color.WHITE : Color.BLACK;
    }

    /**
     * mutate is called before the filter so that tinting this view's drawable does not change the
     * state it shares with other drawables loaded from the same resource. SRC_IN keeps the icon's
     * shape and replaces its colors with colorVal.
     */
    private void tintImage(ImageView view, int colorVal){
        Drawable arrow = view.getDrawable();
        arrow.mutate();
        arrow.setColorFilter(colorVal, PorterDuff.Mode.SRC_IN);
        view.setImageDrawable(arrow);
    }


    public class DiaryViewHolder extends RecyclerView.ViewHolder{
        TextView examCourseName;
        TextView eventInfo;
        TextView enrollDate;
        TextView maxPeople;
        ImageView examDateIcon;
        ImageView examTeachersIcon;
        CardView rootCard;

        DiaryViewHolder(View view){
            super(view);
            examCourseName = view.findViewById(R.id.examCourseName);
            eventInfo = view.findViewById(R.id.eventInfo);
            enrollDate = view.findViewById(R.id.enrollDate);
            maxPeople = view.findViewById(R.id.maxPeople);
            examDateIcon = view.findViewById(R.id.examDateIcon);
            examTeachersIcon = view.findViewById(R.id.examTeachersIcon);
            rootCard = view.findViewById(R.id.rootCard);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DiaryAdapter.DiaryViewHolder holder, final int position) {
        final DiaryEntry diary = this.diaries.get(position);
        int primaryColor = ColorUtils.getPrimaryColor(this.context);

        int textColor = getContrastTextColor(primaryColor);
        holder.rootCard.setCardBackgroundColor(primaryColor);
        // Visibility is set on every bind, in both directions, because a recycled holder may still
        // carry the state of an earlier entry.
        holder.eventInfo.setVisibility((diary.getLesson() != null && diary.getLesson().length() > 0) ? View.VISIBLE : View.GONE);
        holder.examCourseName.setVisibility((diary.getNote() != null && diary.getNote().length() > 0) ? View.VISIBLE: View.GONE);

        // Text is set only for non-empty values. A hidden view may keep an earlier entry's text,
        // but that text is not shown.
        if(diary.getLesson() != null && diary.getLesson().length() > 0){
            holder.eventInfo.setText(Html.fromHtml(diary.getLesson()));
        }
        if(diary.getNote() != null && diary.getNote().length() > 0){
            holder.examCourseName.setText(Html.fromHtml(diary.getNote()));
        }
        // The date appears as a two-digit day, a two-digit month and a four-digit year separated
        // by dots, formatted in the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        holder.enrollDate.setText(formatter.format(diary.getDate()));
        // The teacher name goes into the layout's maxPeople view.
        holder.maxPeople.setText(diary.getTeacher().getTeacherName());
        holder.examCourseName.setTextColor(textColor);
        holder.eventInfo.setTextColor(textColor);
        holder.enrollDate.setTextColor(textColor);
        holder.maxPeople.setTextColor(textColor);
        tintImage(holder.examDateIcon, textColor);
        tintImage(holder.examTeachersIcon, textColor);
    }

    @NonNull
    @Override
    public DiaryAdapter.DiaryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.wilma_diary, viewGroup, false);
        return new DiaryAdapter.DiaryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }
}
