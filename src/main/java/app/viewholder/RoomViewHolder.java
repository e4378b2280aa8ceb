/*
 * Binds a school header row in the expandable school and class list, colored by school id in the
 * same way as the class rows. When the school's classes are already known it shows their count.
 * Otherwise it shows a spinner and asks `WilmaClient2` to load them with the student's server URL
 * and cookies. The callback stores the classes in the school and asks the adapter to re-bind that
 * parent, which now takes the count branch. The first school is expanded once its classes arrive.
 */
package app.viewholder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import app.wilma.WilmaClient2;
import app.wilma.adapters.SchoolAdapter;
import app.model2.ChildProfile;
import school.School;
import app.model2.SchoolClass;
import app.student.Student;

import com.lorvavo.alrara.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

public class RoomViewHolder extends ParentViewHolder<School, SchoolClass> {
    private TextView roomNameView;
    private CardView cardView;
    private TextView classCountView;
    private ProgressBar loadingBar;

    public RoomViewHolder(View itemView) {
        super(itemView);
        roomNameView = itemView.findViewById(R.id.roomName);
        cardView = itemView.findViewById(R.id.rootCard);
        classCountView = itemView.findViewById(R.id.classCount);
        loadingBar = itemView.findViewById(R.id.classLoading);
    }

    // Calculates contrast text color
    public static int contrastTextColor(int rgb) {
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        double yiq = ((r * 299) + (g * 587) + (b * 114)) / 1000.0;

        return yiq >= 128 ? Color.BLACK : Color.WHITE;
    }

    // Derives a stable color seed from a string
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            hash = ch + ((hash << 5) - hash);
        }
        return hash;
    }

    private String toHexColor(int colorInt) {
        return String.format("#%06X", (colorInt & 0xFFFFFF)).toUpperCase();
    }

    /**
     * Builds the same padded 32-digit MD5 hex string as the class rows, from the school id, or
     * returns null if the digest fails.
     */
    private String md5Hex(School school) {
        String input = String.valueOf(school.getId());
        String md5 = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input.getBytes());

            byte[] resultByte = messageDigest.digest();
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

    public void bind(final int position, final School school, boolean colorized, final WilmaClient2 client, ChildProfile student, final SchoolAdapter adapter) {
        roomNameView.setText(school.getName());
        int backgroundColor = cardView.getCardBackgroundColor().getDefaultColor();

        if (colorized) {
            int hashedHex = hashString(md5Hex(school));

            backgroundColor = Color.parseColor(toHexColor(hashedHex));
        }

        cardView.setCardBackgroundColor(backgroundColor);
        roomNameView.setTextColor(contrastTextColor(backgroundColor));
        this.classCountView.setTextColor(contrastTextColor(backgroundColor));
        // The spinner is tinted with the same contrast color as the text, so it stays visible on
        // dark or light cards.
        loadingBar.setProgressTintList(ColorStateList.valueOf(contrastTextColor(backgroundColor)));

        final Context context = itemView.getContext();

        // Null classes means not loaded yet; an empty, loaded list takes this branch and shows a
        // count of 0.
        if (school.getClasses() != null) {
            loadingBar.setVisibility(View.GONE);
            classCountView.setVisibility(View.VISIBLE);

            // A count of exactly 1 gets an empty suffix. Any other count, including 0, gets the
            // plural suffix string.
            if (school.getClasses().size() == 1) {
                classCountView.setText(context.getString(R.string.class_count, String.valueOf(school.getClasses().size()), ""));
            } else {
                classCountView.setText(context.getString(R.string.class_count, String.valueOf((school.getClasses().size())), context.getString(R.string.wilma_multiplier_classes)));
            }
        } else {
            classCountView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);

            client.loadClasses(new WilmaClient2.ResultCallback() {
                @Override
                public void onClassesLoaded(List<SchoolClass> classes, int stringId) {
                    loadingBar.setVisibility(View.GONE);
                    school.setClasses(classes);
                    // Replaces the entry at the position captured at bind time and notifies that
                    // parent, so the row re-binds with the loaded classes instead of reloading.
                    adapter.getParentList().set(position, school);
                    adapter.notifyParentChanged(position);
                    try {
                        // Only the first school opens automatically; a failure while expanding is
                        // ignored, and the loaded classes stay in place.
                        if (position == 0) {
                            adapter.expandParent(position);
                        }
                    } catch (Exception e) {
                    }


                }

                @Override
                public void onSchoolsLoaded(List<School> schools, int stringId) {
                }

                @Override
                public void onStudentsLoaded(List<Student> students, int stringId) {
                }

                @Override
                public void onError(HashMap<String, String> errorDetails, int stringId) {
                    // On failure the spinner is replaced by an error text in the count view, and
                    // classes remain null, so the next bind of this row requests them again.
                    loadingBar.setVisibility(View.GONE);
                    classCountView.setVisibility(View.VISIBLE);
                    classCountView.setText(context.getString(R.string.error_occurred));
                }
            }, school.getId(), student.getWilmaServerUrl(), student.getCookies());
        }

    }
}
