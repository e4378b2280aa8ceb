/*
 * Shows observation categories as colored cards. Each card gives the category's name, its count
 * and its share of the total count across all categories as a rounded percentage. The card
 * background comes from the category's color string, and the text is black or white depending on
 * how bright that color is.
 */
package app.wilma.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import app.model2.Category;

public class ObservationCategoryAdapter extends RecyclerView.Adapter<ObservationCategoryAdapter.ObservationCategoryViewHolder> {
    private final List<Category> categories;


    public ObservationCategoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    // Black or white text, depending on the perceived brightness of the background color
    private int pickContrastColor(int color) {
        // The weights 299, 587 and 114 per thousand sum to 1000, so weight ranges from 0 to 255.
        // Pure red (255, 0, 0) gives about 76.2 and gets white text; pure yellow (255, 255, 0)
        // gives about 225.9 and gets black.
        final float weight = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0f;
        if (weight >= 120) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    @Override
    public void onBindViewHolder(ObservationCategoryViewHolder holder, int position) {
        Category category = this.categories.get(position);
        holder.categoryName.setText(category.getName());
        holder.categoryCount.setText(String.valueOf(category.getCount()));
        // Color.parseColor throws IllegalArgumentException if the category color string cannot be
        // parsed.
        int color = Color.parseColor(category.getColor());
        holder.cardView.setCardBackgroundColor(color);

        int contrastColor = pickContrastColor(color);

        holder.categoryCount.setTextColor(contrastColor);
        holder.categoryName.setTextColor(contrastColor);

        // The total is summed over the whole list on every bind, so each card's share reflects the
        // list as it is now.
        double total = 0.0f;
        for (Category cat : this.categories) {
            total = total + cat.getCount();
        }
        new StringBuilder().append("TOTAL: ").append(total);
        // For counts 3, 5 and 2 the total is 10, and the first card shows 30. When every count is
        // 0, the division gives NaN and Math.round returns 0.
        double totalDiv = (category.getCount() / total) * 100.0f;
        long totalR = Math.round(totalDiv);
        new StringBuilder().append("TOTAL_DIVID: ").append(totalDiv);
        new StringBuilder().append("TOTAL_DIVID_r: ").append(totalR);
        // The percentage string resource takes the rounded number and the percent sign as separate
        // arguments.
        holder.relativeText.setText(holder.itemView.getContext().getString(R.string.percentage, String.valueOf(totalR), "%"));

    }

    @Override
    public ObservationCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.observationcategory, parent, false);
        return new ObservationCategoryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    public class ObservationCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        TextView categoryCount;
        TextView relativeText;
        CardView cardView;

        ObservationCategoryViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.categoryName);
            categoryCount = itemView.findViewById(R.id.categoryCount);
            relativeText = itemView.findViewById(R.id.relative);
            cardView = itemView.findViewById(R.id.root);
        }
    }
}
