/*
 * Renders one message row: subject, sender and initial, a sender-specific circle color, reply
 * count, event icon and a date shortened relative to now, plus a profile picture loaded
 * asynchronously with Picasso that replaces the initial on success. bind also wires clicks, long
 * clicks and avatar taps to a MessageActionListener and shows the selection check and highlight.
 * bindSummary draws the same data without click handling and uses isSelected together with status
 * 1 to bold the text and show the new indicator.
 */
package app.messages.list;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.alrara.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.AccountType;

import app.model2.ChildProfile;
import app.model2.Message2;
import app.model2.Message3;

import app.wilma.WilmaClient2;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import com.squareup.picasso.Callback;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MessageViewHolder extends ChildViewHolder {

    private final TextView subjectView;
    private final TextView dateView;
    private final TextView initialView;
    private final RelativeLayout profileLayout;
    private final TextView senderView;
    private final ImageView eventIcon;
    private final ImageView selectedCheck;
    private final LinearLayout rootLayout;
    private final CircleImageView profileImage;
    private final ImageView circleIcon;
    private final ImageView repliesIcon;
    private final TextView repliesCountView;
    /**
     * Changed only by bindSummary; bind leaves its visibility as it was.
     */
    private final View newIndicator;

    public MessageViewHolder(View itemView) {
        super(itemView);
        subjectView = itemView.findViewById(R.id.messageSubject);
        dateView = itemView.findViewById(R.id.sendDate);
        initialView = itemView.findViewById(R.id.senderFirstLetter);
        profileLayout = itemView.findViewById(R.id.image_message_profile);
        senderView = itemView.findViewById(R.id.sender);
        eventIcon = itemView.findViewById(R.id.eventAvailable);
        selectedCheck = itemView.findViewById(R.id.selectedCheck);
        rootLayout = itemView.findViewById(R.id.root);
        profileImage = itemView.findViewById(R.id.profilePicture);
        circleIcon = itemView.findViewById(R.id.circle);
        repliesIcon = itemView.findViewById(R.id.replies_icon);
        repliesCountView = itemView.findViewById(R.id.replies);
        newIndicator = itemView.findViewById(R.id.newMSGIndicator);
    }

    /**
     * Keeps the current typeface family and applies the given style on top of it.
     */
    private void setTextStyle(TextView textView, int style) {
        textView.setTypeface(textView.getTypeface(), style);
    }

    /**
     * Bind data to the views and delegate clicks back to the provided MessageActionListener.
     */
    public void bind(Message3 message,
                     ChildProfile session,
                     int groupId,
                     int childId,
                     MessageActionListener actionListener,
                     boolean isSelected, boolean selectionIsActive) {
        itemView.setId(message.getId());

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        dateView.setText(sdf.format(message.getTimeStamp()));
        subjectView.setText(message.getSubject());

        // The color depends on the sender id only: the MD5 hex of the id is folded by stringHash
        // into an int and masked to 24 bits, so every message from one sender gets the same circle
        // color.
        String colorHex = toHexColor(stringHash(md5Hash(message)));
        int color = Color.parseColor(colorHex);
        // Black or white is chosen against that color for the initial and the selection check.
        int textColor = contrastTextColor(color);

        initialView.setTextColor(textColor);

        circleIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorHex)));
        selectedCheck.setColorFilter(textColor);

        // Icon and count show only for a positive reply count; the count text is set even when
        // hidden.
        repliesIcon.setVisibility(message.getReplies() > 0 ? View.VISIBLE : View.GONE);
        repliesCountView.setVisibility(message.getReplies() > 0 ? View.VISIBLE : View.GONE);
        repliesCountView.setText(String.valueOf(message.getReplies()));

        SimpleDateFormat dayDTF = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat timeDTF = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // The day and week choice below uses the message's own timestamp, while the text shown
        // comes from temp, which may be the latest reply's timestamp.
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTime(message.getTimeStamp());

        new Gson().toJson(message);

        // temp is the last entry of the reply list when there are replies, otherwise the message
        // converted to Message2.
        Message2 temp = message.getReplyList().size() > 0
                ? message.getReplyList().get(message.getReplyList().size() - 1)
                : Message2.fromMessage(message);

        // Same calendar day means both day of year and year match; the text is then only hours and
        // minutes.
        boolean isSameDay = now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
                && now.get(Calendar.YEAR) == date.get(Calendar.YEAR);

        if (isSameDay) {
            dateView.setText(timeDTF.format(temp.getTimeStamp()));
        } else {
            // WEEK_OF_YEAR follows the default locale's week rules; within the same week a weekday
            // name is shown, otherwise the full date.
            boolean isSameWeek = now.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)
                    && now.get(Calendar.YEAR) == date.get(Calendar.YEAR);

            if (isSameWeek) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the argument is 0 to 6; for
                // example Wednesday gives 3, which getWeekdayName turns into index 2, and Sunday
                // gives 0, which maps to the last index.
                int dayNumber = date.get(Calendar.DAY_OF_WEEK);
                dateView.setText(getWeekdayName(dayNumber - 1));
            } else {
                dateView.setText(dayDTF.format(temp.getTimeStamp()));
            }
        }

        // The guardian name takes precedence over the sender name; whichever is used must be
        // non-empty for substring(0, 1).
        if (message.getSenderGuardianName() != null) {
            senderView.setText(message.getSenderGuardianName());
            initialView.setText(message.getSenderGuardianName().substring(0, 1));
        } else {
            senderView.setText(message.getSender());
            initialView.setText(message.getSender().substring(0, 1));
        }

        // Every bind starts from the initial letter, because the holder is reused for other
        // messages and the visible image may belong to a previous one.
        profileImage.setVisibility(View.GONE);
        initialView.setVisibility(View.VISIBLE);

        // Cancelling the earlier request stops a slow load for a previous message from landing in
        // this recycled view.
        Picasso.get().cancelRequest(profileImage);
        // A one-element array so the callback can set it; the checks at the end of bind see true
        // only if the callback already ran by then, as when Picasso answers from its memory cache.
        final boolean[] profileImageLoad = {false};
        // Any exception while building the URL or starting the load is swallowed, leaving the
        // initial in place.
        try {
            String accountType = null;
            // Only sender types 1, 2 and 3 get an image URL; any other type keeps the initial.
            if (message.getSenderType() == 1) {
                accountType = AccountType.TEACHER.getValue();
            } else if (message.getSenderType() == 2) {
                accountType = AccountType.STUDENT.getValue();
            } else if (message.getSenderType() == 3) {
                accountType = AccountType.PERSONNEL.getValue();
            }

            if (accountType != null) {
                String imageUrl = WilmaClient2.getInstance(itemView.getContext()).getProfileImageUrl(message.getSenderId(), accountType, session.getCookies(), session.getWilmaServerUrl(), true);

                Picasso.get().load(imageUrl).into(profileImage, new Callback() {
                    // On failure the picture stays hidden and the initial remains.
                    @Override
                    public void onError(Exception e) {
                        profileImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        initialView.setVisibility(View.GONE);
                        profileImage.setVisibility(View.VISIBLE);
                        profileImageLoad[0] = true;
                    }
                });
            }
        } catch (Exception ignored) {}

        // Delegate click / long click / toggle actions to the listener implemented in the adapter
        rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Starts selection mode if it is not active, then toggles this message. Returning
                // true consumes the long click.
                actionListener.onMessageLongPressed(groupId, childId, message);
                actionListener.onMessageToggled(groupId, childId, message);
                return true;
            }
        });

        // Opens the message, or toggles it while selection is active
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectionIsActive is fixed at bind, so the adapter must rebind rows when the
                // mode changes for taps to switch behaviour.
                if (!selectionIsActive) {
                    actionListener.onMessageOpened(groupId, childId, message);
                } else {
                    actionListener.onMessageToggled(groupId, childId, message);
                }
            }
        });

        // Tapping the avatar acts like a long press whether or not selection mode is on: it starts
        // the mode if needed and toggles this message.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onMessageLongPressed(groupId, childId, message);
                actionListener.onMessageToggled(groupId, childId, message);
            }
        });

        eventIcon.setVisibility(message.isEvent() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the check's space in the layout.
        selectedCheck.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        // A selected row hides the initial so the check shows alone; otherwise the initial returns
        // unless the picture has already loaded.
        if(isSelected){
            initialView.setVisibility(View.INVISIBLE);
        }else if(!profileImageLoad[0]){
            initialView.setVisibility(View.VISIBLE);
        }

        // Likewise the picture is hidden while selected and shown again only if it has loaded.
        if(isSelected){
            profileImage.setVisibility(View.INVISIBLE);
        }else if(profileImageLoad[0]){
            profileImage.setVisibility(View.VISIBLE);
        }

        // Unselected rows clear the highlight because a recycled view may still carry it.
        if (isSelected) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.touch_highlight));
        } else {
            itemView.setBackground(null);   // reset
        }
    }

    // A simplified bind without selection handling
    public void bindSummary(Message3 message,
                            ChildProfile session,
                            boolean isSelected) {
        // No click listeners are set here, so any left by an earlier bind of this holder stay
        // attached.
        itemView.setId(message.getId());

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        dateView.setText(sdf.format(message.getTimeStamp()));

        repliesIcon.setVisibility(message.getReplies() > 0 ? View.VISIBLE : View.GONE);
        repliesCountView.setVisibility(message.getReplies() > 0 ? View.VISIBLE : View.GONE);
        repliesCountView.setText(String.valueOf(message.getReplies()));

        subjectView.setText(message.getSubject());

        String colorHex = toHexColor(stringHash(md5Hash(message)));
        int color = Color.parseColor(colorHex);
        int textColor = contrastTextColor(color);

        initialView.setTextColor(textColor);
        // tint the circle with ColorStateList
        circleIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorHex)));

        SimpleDateFormat dayDTF = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat timeDTF = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTime(message.getTimeStamp());

        new Gson().toJson(message);

        Message2 temp;
        if (message.getReplyList().size() > 0) {
            temp = message.getReplyList().get(message.getReplyList().size() - 1);
        } else {
            temp = Message2.fromMessage(message);
        }

        boolean isSameDay = now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
                && now.get(Calendar.YEAR) == date.get(Calendar.YEAR);

        if (isSameDay) {
            dateView.setText(timeDTF.format(temp.getTimeStamp()));
        } else {
            boolean isSameWeek = now.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)
                    && now.get(Calendar.YEAR) == date.get(Calendar.YEAR);

            if (isSameWeek) {
                int dayNumber = date.get(Calendar.DAY_OF_WEEK);
                dateView.setText(getWeekdayName(dayNumber - 1));
            } else {
                dateView.setText(dayDTF.format(temp.getTimeStamp()));
            }
        }

        if (message.getSenderGuardianName() != null) {
            senderView.setText(message.getSenderGuardianName());
            initialView.setText(message.getSenderGuardianName().substring(0, 1));
        } else {
            senderView.setText(message.getSender());
            initialView.setText(message.getSender().substring(0, 1));
        }

        profileImage.setVisibility(View.GONE);
        initialView.setVisibility(View.VISIBLE);

        Picasso.get().cancelRequest(profileImage);
        String accountType = null;
        try {
            if (message.getSenderType() == 1) {
                accountType = AccountType.TEACHER.getValue();
            } else if (message.getSenderType() == 2) {
                accountType = AccountType.STUDENT.getValue();
            } else if (message.getSenderType() == 3) {
                accountType = AccountType.PERSONNEL.getValue();
            }

            if (accountType != null) {
                String imageUrl = WilmaClient2.getInstance(itemView.getContext()).getProfileImageUrl(message.getSenderId(), accountType, session.getCookies(), session.getWilmaServerUrl(), true);

                Picasso.get().load(imageUrl).into(profileImage, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        profileImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        initialView.setVisibility(View.GONE);
                        profileImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception ignored) {}

        // Text turns bold, and the new indicator below shows, only when isSelected is true and the
        // status is 1; every other case resets to normal so recycled rows lose old bolding.
        setTextStyle(subjectView, isSelected && message.getStatus() == 1 ? Typeface.BOLD : Typeface.NORMAL);
        setTextStyle(senderView, isSelected && message.getStatus() == 1 ? Typeface.BOLD : Typeface.NORMAL);
        setTextStyle(dateView, isSelected && message.getStatus() == 1 ? Typeface.BOLD : Typeface.NORMAL);
        setTextStyle(repliesCountView, isSelected && message.getStatus() == 1 ? Typeface.BOLD : Typeface.NORMAL);

        newIndicator.setVisibility((isSelected) && (message.getStatus() == 1) ? View.VISIBLE : View.GONE);
        eventIcon.setVisibility(message.isEvent() ? View.VISIBLE : View.GONE);
    }

    /**
     * Helper that returns the best contrast text color for the given background.
     */
    private static int contrastTextColor(int color) {
        // Weighted sum of the channels on a 0 to 255 scale. Example: #000C21 gives (0 + 12*587 +
        // 33*114)/1000 = 10, below 128, so the text is white.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        return luminance >= 128.0 ? Color.BLACK : Color.WHITE;
    }

    private int stringHash(String string) {
        int hash = 0;
        for (int i = 0; i < string.length(); i++) {
            // (hash << 5) - hash is hash * 31, the same recurrence as String.hashCode, with int
            // overflow wrapping. Example: "ab" gives 97, then 98 + 31*97 = 3105, which toHexColor
            // shows as #000C21.
            hash = string.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    private String toHexColor(int colorValue) {
        // Masking keeps the low 24 bits, so a negative hash still gives six hex digits.
        return String.format("#%06X", (0xFFFFFF & colorValue)).toUpperCase();
    }

    /**
     * Hashes the decimal text of the sender id, not the message content, so the result is fixed
     * per sender.
     */
    private String md5Hash(Message3 contact) {
        String input = String.valueOf(contact.getSenderId());
        String toReturn = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(input.getBytes());
            byte[] digestBytes = digest.digest();
            // BigInteger drops leading zeros, so the hex is left-padded back to 32 characters.
            toReturn = new BigInteger(1, digestBytes).toString(16);
            while (toReturn.length() < 32) {
                toReturn = "0" + toReturn;
            }
        } catch (Exception e) {
            // On any exception the result stays null.
            e.printStackTrace();
        }
        return toReturn;
    }

    private String getWeekdayName(int weekDayNum) {
        String[] weekdayName = itemView.getContext().getResources().getStringArray(R.array.weekdays);
        // Values above zero shift down by one, so 1..6 map to indexes 0..5 and 0 maps to the last
        // index. The array needs one entry per weekday.
        int index = weekDayNum > 0 ? weekDayNum - 1 : weekdayName.length - 1;
        return weekdayName[index];
    }

    // Listener interface that delegates actions to the adapter
    public interface MessageActionListener {
        /**
         * Every call passes back the group and child index that were given to bind.
         */
        void onMessageOpened(int groupId, int positionInFolder, Message3 message);
        void onMessageLongPressed(int groupId, int positionInFolder, Message3 message);
        void onMessageToggled(int groupId, int positionInFolder, Message3 message);
    }
}
