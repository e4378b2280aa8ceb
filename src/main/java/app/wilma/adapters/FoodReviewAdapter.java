/*
 * Binds meal ratings to review cards and lets the user like a review once. Each card gets a
 * colored badge with the rater's initial. The badge color comes from an MD5 hex of the user id run
 * through a string hash, and the letter color is picked by the badge's brightness. When an item is
 * not yet marked as liked, its liked state is read from the AvatarRepository for the current
 * account or child. A like tap raises the count at once, then submitLike sends the like through
 * WilmaClient2; on success the like is saved in the repository, and on error it is removed and the
 * count and flag are rolled back.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import account.AccountRepository;
import app.chat.ProviderKeys;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import avatar.AvatarRepository;
import app.wilma.WilmaClient2;

public class FoodReviewAdapter extends RecyclerView.Adapter<FoodReviewAdapter.ReviewHolder> {
    /**
     * Supplies the current account, child and merged profile used for like lookups and requests.
     */
    private final AccountRepository session;
    /**
     * Stores and checks likes per account, or per account and child.
     */
    private final AvatarRepository reviewStore;


    /**
     * Rows are read and written back by position, so the list must be mutable and index-aligned
     * with the adapter.
     */
    private final List<MealRating> items;

    public FoodReviewAdapter(List<MealRating> items, AvatarRepository reviewStore, AccountRepository session) {
        this.items = items;
        this.reviewStore = reviewStore;
        this.session = session;
    }

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_review, parent, false);
        return new ReviewHolder(v);
    }

    // Picks black text on bright backgrounds and white text on dark ones
    private int calculateDarkness(int color) {
        // Weighted sum of the three channels, giving a value from 0 to 255. Pure red gives
        // 255*299/1000 = 76, which is below 120, so the text is white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        if (brightness >= 120) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Folds each character into an int as color*31 + code, written as (color << 5) - color.
     * Overflow wraps, and the whole result, including its top byte as alpha, becomes the badge
     * color.
     */
    private int calculateColorHash(String identifier) {
        int color = 0;
        for (int i = 0, len = identifier.length(); i < len; i++) {
            int code = identifier.charAt(i);
            color = code + ((color << 5) - color);
        }
        return color;
    }

    /**
     * Maps the rating's service type to a provider key, then posts the like with the merged
     * profile's server URL, cookies and form role. A type that matches no branch keeps the initial
     * value of the key.
     */
    private void submitLike(Context context, MealRating mealRating, int position) {

        WilmaClient2 client = WilmaClient2.getInstance(context);


        String reviewProvider = "";
        if (mealRating.getServiceType().equals(ProviderKeys.aivomenuRwType)) {
            reviewProvider = ProviderKeys.aivomenuProvider;
        } else if (mealRating.getServiceType().equals(ProviderKeys.aromaRwType)) {
            reviewProvider = ProviderKeys.aromaProvider;
        } else if (mealRating.getServiceType().equals(ProviderKeys.jamixRwType)) {
            reviewProvider = ProviderKeys.jamixProvider;
        } else if (mealRating.getServiceType().equals(ProviderKeys.dfjRwType)) {
            reviewProvider = ProviderKeys.dfjProvider;
        } else if (mealRating.getServiceType().equals(ProviderKeys.amicaProvider)) {
            reviewProvider = ProviderKeys.amicaProvider;
        }

        client.likeReview(new WilmaClient2.ApiCallback() {
                     @Override
                     public void onError(HashMap<String, String> responseKeys, int respType) {
                         // Rolls back the like the click handler applied early: it removes any
                         // stored like, unchecks the item and lowers the count by one.
                         if (session.isCurrentAccountValid()) {
                             reviewStore.removeChildLike(mealRating, session.getCurrentAccount(), session.getCurrentChild());
                         } else {
                             reviewStore.removeLike(mealRating, session.getCurrentAccount());
                         }
                         mealRating.setChecked(false);

                         mealRating.setLikes(mealRating.getLikes() - 1);

                         // Writes the item back into the list at the captured position and redraws
                         // only that row.
                         items.set(position, mealRating);

                         FoodReviewAdapter.this.notifyItemChanged(position);
                     }

                     @Override
                     public void onRatingUpdated(MealRating goalSession, int respType) {

                     }

                     @Override
                     public void onRatingDeleted(int respType) {

                     }

                     @Override
                     public void onFoodTableLoaded(FoodTable table, int respType) {

                     }

                     @Override
                     public void onRatingAdded(MealRating goalSession, int respType) {

                     }

                     @Override
                     public void onSuccess(int respType) {

                         // With a valid current account the like is stored under the current child
                         // as well; otherwise it is stored under the account only.
                         if (session.isCurrentAccountValid()) {
                             try {
                                 // A failed save is only printed, and the row still shows the
                                 // like.
                                 reviewStore.saveChildLike(mealRating, session.getCurrentAccount(), session.getCurrentChild());
                             } catch (IOException e) {
                                 e.printStackTrace();
                             }
                         } else {
                             try {
                                 reviewStore.saveLike(mealRating, session.getCurrentAccount());
                             } catch (IOException e) {
                                 e.printStackTrace();
                             }
                         }
                         mealRating.setChecked(true);

                         items.set(position, mealRating);

                         FoodReviewAdapter.this.notifyItemChanged(position);
                     }
                 }, session.getMergedCurrentProfile().getWilmaServerUrl(),
                session.getMergedCurrentProfile().getCookies(),
                session.getMergedCurrentProfile().toFormRole(),
                mealRating,
                reviewProvider);
    }


    /**
     * Mutating first gives this view its own drawable state, so the tint does not spread to other
     * views that share the same resource.
     */
    private void tintIcon(ImageView view, int color) {
        Drawable mDrawable = view.getDrawable();
        mDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setImageDrawable(mDrawable);
    }

    /**
     * Returns the digest as lowercase hex with two digits per byte, so 16 bytes give 32
     * characters. It returns null if hashing throws.
     */
    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which gives ff
                // instead of a sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ReviewHolder holder, int position) {
        MealRating mealRating = items.get(position);

        SimpleDateFormat format = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());

        // The same user id always maps to the same color, so a rater's badge stays the same
        // between binds.
        int typeColor = calculateColorHash(md5(mealRating.getUser()));
        int foreground = calculateDarkness(typeColor);
        tintIcon(holder.writerColorIcon, typeColor);

        holder.firstLetterText.setTextColor(foreground);


        // Takes the first character of the rater name, so the name must not be empty.
        holder.firstLetterText.setText(mealRating.getRater().substring(0, 1).toUpperCase());

        holder.writerName.setText(mealRating.getRater());
        // Empty details hide the text view instead of leaving a blank gap.
        if (mealRating.getRatingDetails().isEmpty()) {
            holder.reviewText.setVisibility(View.GONE);
        } else {
            holder.reviewText.setVisibility(View.VISIBLE);
        }
        holder.reviewText.setText(mealRating.getRatingDetails());

        holder.reviewDate.setText(format.format(mealRating.getDate()));

        holder.ratingBar.setRating(mealRating.getRatingStars());
        holder.likeCountText.setText(String.valueOf(mealRating.getLikes()));


        // Storage is only checked while the item is unchecked. Once an item is marked it stays
        // marked in memory, so a rebind does not reset a like that was just applied.
        if (!mealRating.isChecked()) {
            if (session.isCurrentAccountValid()) {
                mealRating.setChecked(reviewStore.isChildLiked(mealRating, session.getCurrentAccount(), session.getCurrentChild()));
            } else {
                mealRating.setChecked(reviewStore.isLiked(mealRating, session.getCurrentAccount()));
            }
        }

        items.set(position, mealRating);
        if (mealRating.isChecked()) {
            holder.likeIcon.setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.colorAccentClassic));
        } else {
            holder.likeIcon.clearColorFilter();
        }

        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an already liked review does nothing, so each item can be liked at most
                // once from this view.
                if (!mealRating.isChecked()) {
                    holder.likeIcon.setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.colorAccentClassic));

                    Snackbar.make(v, holder.itemView.getContext().getString(R.string.thanks_for_feedback), 2000).show();
                    mealRating.setLikes(mealRating.getLikes() + 1);
                    holder.likeCountText.setText(String.valueOf(mealRating.getLikes()));

                    // The count and icon color change before the request is sent; if the request
                    // fails, onError reverses them.
                    submitLike(holder.itemView.getContext(), mealRating, position);

                    mealRating.setChecked(true);

                    items.set(position, mealRating);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Caches the card's views at creation, so each bind only sets their content.
     */
    public class ReviewHolder extends RecyclerView.ViewHolder {
        ImageView writerColorIcon;
        TextView writerName;
        TextView firstLetterText;
        TextView reviewText;
        RatingBar ratingBar;
        TextView reviewDate;
        TextView likeCountText;
        ImageView likeIcon;

        ReviewHolder(View itemView) {
            super(itemView);
            writerColorIcon = (ImageView) itemView.findViewById(R.id.writerColor);
            writerName = (TextView) itemView.findViewById(R.id.writerName);
            firstLetterText = (TextView) itemView.findViewById(R.id.personFirstLetter);
            reviewText = (TextView) itemView.findViewById(R.id.review);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar3);
            reviewDate = (TextView) itemView.findViewById(R.id.reviewDate);
            likeCountText = (TextView) itemView.findViewById(R.id.likeCounter);
            likeIcon = (ImageView) itemView.findViewById(R.id.likeReview);
        }
    }
}
