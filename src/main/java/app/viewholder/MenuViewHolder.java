/*
 * Binds one school class row in an expandable list: it shows the class name and, when colorized,
 * fills the card with a color derived from the class id. The text color follows the card
 * brightness. The id is turned into a 32-digit MD5 hex string, hashed to an int, and the low 24
 * bits of that int become an opaque `#RRGGBB` color. Card and row clicks both report the class to
 * the same listener.
 */
package app.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import app.model2.SchoolClass;

import com.lorvavo.alrara.R;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MenuViewHolder extends ChildViewHolder<SchoolClass> {
    private TextView nameText;
    private CardView cardView;

    public MenuViewHolder(View view) {
        super(view);
        this.nameText = view.findViewById(R.id.className);
        this.cardView = view.findViewById(R.id.rootCard);
    }

    /**
     * Returns the id's MD5 digest as lowercase hex, or null if the digest step throws.
     */
    private String md5Hex(SchoolClass school) {
        String input = String.valueOf(school.getId());
        String md5 = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input.getBytes());

            byte[] resultByte = messageDigest.digest();
            // Signum 1 keeps the value non-negative. `toString(16)` drops leading zero bytes,
            // which is why the padding loop follows.
            BigInteger bigInt = new BigInteger(1, resultByte);
            md5 = bigInt.toString(16);

            // Adds leading zeros if needed
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5;
    }

    // Calculates contrast text color
    public static int contrastTextColor(int rgb) {
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        // Weighted brightness in the range 0–255. For pure red (255,0,0), 255*299/1000 ≈ 76 is
        // below 128, so the text is white. For yellow (255,255,0) the value is about 226, so the
        // text is black.
        double yiq = ((r * 299) + (g * 587) + (b * 114)) / 1000.0;
        return yiq >= 128 ? Color.BLACK : Color.WHITE;
    }

    // Derives a stable color seed from a string
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Same recurrence as `String.hashCode`, h = 31*h + c, wrapping on int overflow, so the
            // result may be negative.
            hash = ch + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * The mask keeps only the low 24 bits, so negative hashes still give six digits; for example,
     * -1 becomes `#FFFFFF`. `Color.parseColor` treats a six-digit value as fully opaque.
     */
    private String toHexColor(int colorInt) {
        return String.format("#%06X", (colorInt & 0xFFFFFF)).toUpperCase();
    }

    private static void onCardClick(OnItemClickListener onItemClickListener, SchoolClass schoolClass, View view) {
        onItemClickListener.onItemClick(schoolClass);
    }

    private static void onButtonClick(OnItemClickListener onItemClickListener, SchoolClass schoolClass, View view) {
        onItemClickListener.onItemClick(schoolClass);
    }

    public void bind(final OnItemClickListener onItemClickListener, final SchoolClass student, boolean colorized) {
        nameText.setText(student.getName());
        // Without colorizing, the card keeps the background from its layout, and the text color is
        // still chosen against it.
        int backgroundColor = cardView.getCardBackgroundColor().getDefaultColor();
        if (colorized) {
            int hashedHex = hashString(md5Hex(student));

            backgroundColor = Color.parseColor(toHexColor(hashedHex));
        }

        cardView.setCardBackgroundColor(backgroundColor);

        nameText.setTextColor(contrastTextColor(backgroundColor));

        // The card and the row share one listener, so a tap on either reports the same class; the
        // view argument is ignored.
        cardView.setOnClickListener((view) -> onCardClick(onItemClickListener, student, view));

        itemView.setOnClickListener((view) -> onButtonClick(onItemClickListener, student, view));
    }

    public interface OnItemClickListener {
        void onItemClick(SchoolClass item);
    }
}
