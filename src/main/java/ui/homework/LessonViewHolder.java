/*
 * Binds one homework row of an expandable list. It picks a card colour, either from a hash of the
 * course id or from a background stored for the current user, then uses that colour's brightness
 * to choose black or white for all text and icons. bind handles two kinds of homework object
 * wrapped in the item and fills title, people, date and decoded content; for one kind it also
 * fills an edit panel and an attachment strip. Edit, delete and attachment clicks go to the action
 * listener given at construction, and the done check goes to the dismiss listener passed to bind.
 */
package ui.homework;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.AttachmentPreviewAdapter;

import account.AccountRepository;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.ColorUtils;

import com.google.gson.Gson;

import app.sync.MigrationState;

import app.homework3.HomeworkItem;

import app.model2.Course;
import app.model2.FileInfo;
import app.model2.Homework;
import app.model2.TeacherRecipient;

import html.ContentDecoder;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LessonViewHolder extends ParentViewHolder {
    private final ImageView dropdownIcon;
    private final ImageView typeIcon;
    private final CardView rootCard;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView teacherView;
    private final TextView contentView;
    private final RecyclerView attachmentsView;
    private final ImageView doneCheck;
    private final View editPanel;
    /**
     * Receives edit, delete and attachment clicks for whichever item was bound most recently.
     */
    private final HomeworksAdapter.HomeworkActionListener listener;

    /**
     * Each child view is looked up once so every later bind and setExpanded call can reuse it when
     * the holder is recycled.
     */
    public LessonViewHolder(View view, HomeworksAdapter.HomeworkActionListener listener) {
        super(view);
        this.titleView = view.findViewById(R.id.serverName);
        this.dateView = view.findViewById(R.id.serverStatus);
        this.rootCard = view.findViewById(R.id.rootCard);
        this.teacherView = view.findViewById(R.id.serverUrl);
        this.typeIcon = view.findViewById(R.id.typeIcon);
        this.contentView = view.findViewById(R.id.homeworkContent);
        this.editPanel = view.findViewById(R.id.editPanel);
        this.attachmentsView = view.findViewById(R.id.attachmentsView);
        this.doneCheck = view.findViewById(R.id.checkDone);
        this.dropdownIcon = view.findViewById(R.id.dropdown);
        this.listener = listener;

    }

    /**
     * Picks black or white using weighted luma (299/587/114 per mille for red, green, blue) and
     * ignores alpha. The sum and the division by 1000 use int arithmetic. For pure red,
     * 255*299/1000 = 76, which is below 128, so white is returned; for yellow, (76245 +
     * 149685)/1000 = 225, so black is returned.
     */
    public static int contrastColor(int color) {
        int dark = Color.BLACK; // Dark color default
        int light = Color.WHITE; // Bright color default
        double luma = ((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000;

        return luma >= 128 ? dark : light;

    }


    /**
     * Returns the MD5 digest of the course id's decimal text as 32 lowercase hex digits, or null
     * if the digest cannot be created.
     */
    private String md5Hash(Course course) {
        String result;
        String input = String.valueOf(course.getCourseId());
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            BigInteger bigInt = new BigInteger(1, messageDigest);
            result = bigInt.toString(16);
            // BigInteger.toString drops leading zeros, so a digest that starts with zero bytes is
            // padded back to 32 digits and a given id always hashes to the same text.
            while (result.length() < 32) {
                result = "0" + result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }


    /**
     * Folds the string as hash*31 + char, since (hash << 5) - hash equals hash*31, and overflow
     * wraps in int arithmetic. For "ab": 0*31+97 = 97, then 97*31+98 = 3105.
     */
    private int stringHash(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Keeps only the low 24 bits as RGB and drops alpha, so Color.parseColor returns an opaque
     * colour. For example, 3105 (0xC21) becomes "#000C21" and -1 becomes "#FFFFFF".
     */
    private String formatColorHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color)).toUpperCase();
    }

    /**
     * Passes the homework and the position captured at bind time to listener.onItemClick, with -1
     * as the third argument; the clicked view is not used.
     */
    private void onEditClick(final app.homework3.Homework homework, final int pos, View view) {
        listener.onItemClick(homework, pos, -1);
    }

    /**
     * Passes the homework and the position to listener.onLessonClick, with -1 as the third
     * argument.
     */
    private void onDeleteClick(final app.homework3.Homework homework, final int pos, View view) {
        listener.onLessonClick(homework, pos, -1);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // The superclass is updated first so that isExpanded below already reports the new state.
        super.setExpanded(expanded);
        final boolean isExp = isExpanded();
        // bind hides the arrow on rows without children, so those rows never animate.
        if (dropdownIcon.getVisibility() == View.VISIBLE) {
            RotateAnimation rotate;
            if (isExp) {
                rotate = new RotateAnimation(180, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotate = new RotateAnimation(0, 180,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);


            }
            rotate.setDuration(200);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // A RotateAnimation only changes how the view is drawn, so the final rotation
                    // is set on the view itself here: 180 when expanded, 0 when collapsed.
                    dropdownIcon.setRotation(isExp ? 180 : 0);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            dropdownIcon.startAnimation(rotate);

        }
    }

    /**
     * Every colour, visibility and listener is set again on each call, so styling from a recycled
     * row does not carry over. edit only affects the app.homework3 branch, and pos is captured by
     * its edit and delete handlers.
     */
    public void bind(HomeworkItem item, final HomeworksAdapter.DismissListener dismissListener, boolean edit, int pos) {
        Gson jsonMapper = new Gson();
        // The current user's value under index 6 is parsed from JSON; its shown flag chooses
        // between per-course colours and the stored background.
        MigrationState migrationState = jsonMapper.fromJson(AccountRepository.getInstance(itemView.getContext()).getCurrentUserValue(6), MigrationState.class);
        titleView.setText(item.getCourse() != null ? item.getCourse().getCourseName() : itemView.getContext().getString(R.string.unknown_course));
        doneCheck.setVisibility(View.VISIBLE);


        AccountRepository repo = AccountRepository.getInstance(itemView.getContext());

        String homeworkBg = repo.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);
        // When no background is stored yet, the theme's colorPrimary is saved as "#RRGGBB" and
        // then read back on the next line.
        if (homeworkBg == null || homeworkBg.isEmpty()) {
            repo.setCurrentKeyValue(AuthenticatorService.custHomeworkBgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(itemView.getContext(), R.attr.colorPrimary))));
        }
        String bg = repo.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);

        // The type of the wrapped object chooses the layout. Any other type leaves these views as
        // an earlier bind set them.
        if (item.getTeachersOriginal() instanceof Homework) {

            // A missing course is replaced on the item with a placeholder named by the
            // unknown_course string, so the colour hash and the teacher list always have a course
            // to read.
            if (item.getCourse() == null) {
                item.setCourse(new Course(itemView.getContext().getString(R.string.unknown_course), itemView.getContext().getString(R.string.unknown_course),
                        -1));
            }

            // Card colour is either derived from the course id or the user's chosen background
            int background;
            // Chain: course id, then MD5 hex, then int hash, then 24-bit RGB. Every row of one
            // course therefore gets the same colour.
            if (migrationState.getShown()) {
                background = stringHash(md5Hash(item.getCourse()));
                background = Color.parseColor(formatColorHex(background));
            } else {
                background = Color.parseColor(bg);
            }

            rootCard.setCardBackgroundColor(background);

            int color = contrastColor(background);
            typeIcon.setColorFilter(color);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.ic_school);
            // This kind never shows edit controls or attachments, so views left visible by a
            // recycled row are hidden.
            editPanel.setVisibility(View.GONE);
            attachmentsView.setVisibility(View.GONE);
            teacherView.setTextColor(color);
            dateView.setTextColor(color);
            titleView.setTextColor(color);
            StringBuilder teacherStringBuilder = new StringBuilder();
            // Only the teacher at index size-2 is followed by ", ", so teachers A and B give "A,
            // B". indexOf returns the first equal entry.
            for (TeacherRecipient teacherRecipient : item.getCourse().getTeachers()) {
                if (item.getCourse().getTeachers().indexOf(teacherRecipient) == (item.getCourse().getTeachers().size() - 2) && item.getCourse().getTeachers().size() > 1) {
                    teacherStringBuilder.append(teacherRecipient.getTeacherName());
                    teacherStringBuilder.append(", ");
                } else if (item.getCourse().getTeachers().indexOf(teacherRecipient) == (item.getCourse().getTeachers().size() - 2) && item.getCourse().getTeachers().size() > 2) {
                    teacherStringBuilder.append(teacherRecipient.getTeacherCode());
                    teacherStringBuilder.append(", ");
                } else {
                    teacherStringBuilder.append(teacherRecipient.getTeacherName());
                }
            }
            teacherView.setText(teacherStringBuilder);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            dateView.setText(sdf.format(((Homework) item.getTeachersOriginal()).getDate()));

            contentView.setVisibility(View.VISIBLE);
            contentView.setTextColor(color);
            contentView.setText(ContentDecoder.decode((((Homework) item.getTeachersOriginal()).getHomework())).getText());
            doneCheck.setColorFilter(color);

            dropdownIcon.setImageTintList(ColorStateList.valueOf(color));


        } else if (item.getTeachersOriginal() instanceof app.homework3.Homework) {
            app.homework3.Homework homework = (app.homework3.Homework) item.getTeachersOriginal();

            // The same placeholder rule as the other branch, but applied to the homework's own
            // course; its toInfo form feeds the colour hash.
            if (homework.getCourse() == null) {
                homework.setCourse(new app.homework3.Course(itemView.getContext().getString(R.string.unknown_course), itemView.getContext().getString(R.string.unknown_course),
                        -1));
            }

            int background;
            if (migrationState.getShown()) {
                background = stringHash(md5Hash(homework.getCourse().toInfo()));
                background = Color.parseColor(formatColorHex(background));
            } else {
                background = Color.parseColor(bg);
            }

            rootCard.setCardBackgroundColor(background);

            int color = contrastColor(background);

            // Edit and delete appear only when the creator's id and type both match the current
            // merged profile and edit is true; otherwise the panel is hidden.
            if (homework.getCreator().getPrimusId() == repo.getMergedCurrentProfile().getPrimusId() && homework.getCreator().getType() == repo.getMergedCurrentProfile().getType() && edit) {
                editPanel.setVisibility(View.VISIBLE);
                ImageView editBtn = editPanel.findViewById(R.id.edit);
                editBtn.setColorFilter(color);
                ImageView deleteBtn = editPanel.findViewById(R.id.delete);
                deleteBtn.setColorFilter(color);

                editBtn.setOnClickListener(v -> onEditClick(homework, pos, v));

                deleteBtn.setOnClickListener(v -> onDeleteClick(homework, pos, v));
            } else {
                editPanel.setVisibility(View.GONE);
            }
            new StringBuilder()
                    .append("Attachments: ")
                    .append(jsonMapper.toJson(homework.getAttachments()))
                    .append(", for: ")
                    .append(homework.getCourse().getCourseName());

            // A fresh adapter and horizontal layout manager are attached on each bind that has
            // attachments; previews report their clicks straight to the action listener.
            if (homework.getAttachments() != null && !homework.getAttachments().isEmpty()) {
                attachmentsView.setVisibility(View.VISIBLE);
                attachmentsView.invalidate();
                AttachmentPreviewAdapter attachmentPreviewAdapter = new AttachmentPreviewAdapter(itemView.getContext(), homework.getAttachments(), new AttachmentPreviewAdapter.OnAttachmentClickListener() {
                    @Override
                    public void onAttachmentClick(int attachmentPosition, FileInfo attachment, Bitmap icon) {
                        listener.onAttachmentClick(attachmentPosition, attachment, icon);
                    }
                });

                attachmentsView.setAdapter(attachmentPreviewAdapter);
                attachmentsView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
                attachmentPreviewAdapter.notifyDataSetChanged();
            } else {
                attachmentsView.setVisibility(View.GONE);
            }

            typeIcon.setColorFilter(color);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.ic_student);
            teacherView.setTextColor(color);
            dateView.setTextColor(color);
            titleView.setTextColor(color);
            teacherView.setText(homework.getCreator().getName());

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            dateView.setText(sdf.format(homework.getCreated()));

            contentView.setVisibility(View.VISIBLE);
            contentView.setTextColor(color);
            contentView.setText(ContentDecoder.decode((((app.homework3.Homework) item.getTeachersOriginal()).getContent())).getText());
            doneCheck.setColorFilter(color);

            dropdownIcon.setImageTintList(ColorStateList.valueOf(color));
        }

        // setExpanded checks this visibility before it animates the arrow.
        if (item.getItems().size() > 0) {
            dropdownIcon.setVisibility(View.VISIBLE);
        } else {
            dropdownIcon.setVisibility(View.GONE);
        }


        // Which item is dismissed is left to the listener from the latest bind.
        doneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissListener.onDismiss();
            }
        });


    }


}
