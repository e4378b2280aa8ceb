/*
 * Shows Post items as news rows with a topic, a creator, a date line and an optional decoded
 * description, and reports row taps to a NewsListener. The date line is chosen from the post's
 * creation and start dates. The description view is hidden when there is no text.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.chat.ThemeUtils;
import app.model2.Post;
import html.ContentDecoder;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private Context context;
    private NewsListener listener;
    private List<Post> newsItems;

    public NewsAdapter(Context context, List<Post> newsItems, NewsListener listener) {
        this.context = context;
        this.listener = listener;
        this.newsItems = newsItems;
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        Post newsItem = newsItems.get(position);
        holder.topicText.setText(newsItem.getTopic());
        holder.creatorText.setText(newsItem.getCreator());

        // Both formatters are created on each bind and use the device locale; the patterns give
        // day.month.year, with or without hours and minutes.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        if (newsItem.getCreated() != null) {
            // When a creation time is present, a start date later than it wins and is shown
            // without a time; otherwise the creation time is shown with hours and minutes. For
            // example, a post created at noon with a start two days later shows only the start
            // day.
            if (!(newsItem.getStartDate() != null && newsItem.getStartDate().getTime() > newsItem.getCreated().getTime())) {
                holder.dateText.setText(sdfDateTime.format(newsItem.getCreated()));
            } else {
                holder.dateText.setText(sdfDate.format(newsItem.getStartDate()));
            }
        } else {
            // A missing creation time falls back to the not-available string, even when a start
            // date exists.
            holder.dateText.setText(context.getString(R.string.wilma_not_available));
        }

        if (newsItem.getDescription() != null && !newsItem.getDescription().isEmpty()) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            // The raw description goes through ContentDecoder, and only the decoded text is shown.
            holder.descriptionText.setText(ContentDecoder.decode(newsItem.getDescription()).getText());
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }


        // Captures the bind-time position together with the post.
        holder.itemView.setOnClickListener(v -> listener.onNewsClick(position, newsItem));

        // The topic color is changed here only in dark mode.
        if (ThemeUtils.isDarkMode(context)) {
            holder.topicText.setTextColor(Color.WHITE);
        }
    }

    public interface NewsListener {
        void onNewsClick(int position, Post newsItem);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news, parent, false);
        return new NewsViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.newsItems.size();
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView topicText;
        TextView creatorText;
        TextView dateText;
        TextView descriptionText;

        NewsViewHolder(View itemView) {
            super(itemView);
            topicText = itemView.findViewById(R.id.topic);
            creatorText = itemView.findViewById(R.id.creator);
            dateText = itemView.findViewById(R.id.date);
            descriptionText = itemView.findViewById(R.id.description);
        }
    }
}
