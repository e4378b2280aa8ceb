/*
 * Shows each Reservation as a lesson card whose text joins data from all of its groups: course
 * names, short captions, unique rooms and unique teachers. onBindViewHolder builds these strings
 * in one pass over getGroups. It then reads two per-user settings from AccountRepository: one
 * decides how full and short course names share the name and code views, and the other gives the
 * card background, which is seeded from the theme's colorPrimary when empty. With
 * useGeneratedColors, the background instead comes from the first group's course id, passed
 * through getGeneratedColorHex, hashString and formatColorHex. An icon marks a lesson that is
 * running now on today's date, and a card tap goes to the LessonListener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import app.chat.ColorUtils;
import app.chat.LessonUtils;
import app.model2.Course;
import app.model2.Reservation;
import app.model2.Room;
import app.model2.TeacherRecipient;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {
    private final Context context;
    private final List<Reservation> lessons;
    private final LessonListener listener;
    private boolean useGeneratedColors;
    public LessonAdapter(Context context, List<Reservation> reservations, LessonListener listener, boolean useGeneratedColors){
        this.context = context;
        this.listener = listener;
        this.lessons  = reservations;
        this.useGeneratedColors = useGeneratedColors;
    }

    /**
     * Brightness is a weighted sum scaled to 0–255, with a cutoff of 128. For example, (200,200,0)
     * gives (59800+117400)/1000 = 177, so the text is black.
     */
    public static int getContrastTextColor(int backgroundColor) {
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);

        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Returns the MD5 of the course id's string form as 32 lowercase hex digits, left-padded with
     * the zeros BigInteger drops. If the digest throws, the result is null.
     */
    private String getGeneratedColorHex(Course c){
        String username = String.valueOf(c.getCourseId());
        String result = null;
        try{

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(username.getBytes());
            byte[] digest = md.digest();
            result = new BigInteger(1, digest).toString(16);
            while(result.length() < 32) {
                result = "0" + result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rooms are matched by id, not by object, and the whole list is scanned even after a match. An
     * empty list gives false.
     */
    public boolean containsRoom(Room r, List<Room> rs){
        boolean result = false;
        for(Room roomObj : rs){
            if(roomObj.getId() == r.getId()){
                result = true;
            }
        }
        return result;
    }

    /**
     * Teachers are matched by id in the same way; this keeps each teacher only once across all
     * groups of a reservation.
     */
    public boolean containsTeacher(TeacherRecipient t, List<TeacherRecipient> ts){
        boolean result = false;
        for(TeacherRecipient teacherObj : ts){
            if(teacherObj.getTeacherId() == t.getTeacherId()){
                result = true;
            }
        }
        return result;
    }

    /**
     * Computes hash*31 + char for each character, and int overflow wraps. For example, "ab" gives
     * 97, then 98 + 97*31 = 3105.
     */
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * The top byte is dropped, so the result is always an opaque #RRGGBB. For example, 3105
     * becomes #000C21, and a negative hash such as -1 becomes #FFFFFF.
     */
    private String formatColorHex(int intColor) {
        int rgb = intColor & 0xFFFFFF;
        return String.format("#%06X", rgb).toUpperCase();
    }

    /**
     * As used in onBindViewHolder, serverName shows course names, serverStatus shows rooms,
     * serverUrl shows teachers, codename shows short captions and ongoingIcon marks a running
     * lesson.
     */
    public class LessonViewHolder extends RecyclerView.ViewHolder{
        TextView time;
        TextView serverName;
        TextView serverStatus;
        CardView rootCard;
        TextView serverUrl;
        ImageView ongoingIcon;
        TextView codename;

        LessonViewHolder(View view){
            super(view);

            time = view.findViewById(R.id.time);
            serverName  = view.findViewById(R.id.serverName);
            serverStatus = view.findViewById(R.id.serverStatus);
            rootCard = view.findViewById(R.id.rootCard);
            serverUrl  = view.findViewById(R.id.serverUrl);
            ongoingIcon = view.findViewById(R.id.ongoingIcon);
            codename = view.findViewById(R.id.codename);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, final int position) {
        // Each builder holds one displayed text. teacherList and roomList track which teachers and
        // rooms are already included across the groups.
        StringBuilder courseNames = new StringBuilder();
        StringBuilder courseShortNames =new StringBuilder();
        StringBuilder roomNames = new StringBuilder();
        StringBuilder lessonTimings = new StringBuilder();
        // This is the localized word placed between the last two course names.
        final String addition = context.getString(R.string.wilma_and);
        StringBuilder teacherNames = new StringBuilder();
        List<TeacherRecipient> teacherList = new ArrayList<>();
        List<Room> roomList = new ArrayList<>();


        // Debug strings are built here but never output
        if (this.lessons.get(position).getGroups() != null) {
            new StringBuilder().append("Groups count: ").append(this.lessons.get(position).getGroups().size());
            for (int c_index = 0; c_index < this.lessons.get(position).getGroups().size(); c_index++) {
                Course course = this.lessons.get(position).getGroups().get(c_index);
                for (int t_index = 0; t_index < course.getTeachers().size(); t_index++) {
                    TeacherRecipient teacher = course.getTeachers().get(t_index);
                    new StringBuilder().append("Teacher: ").append(new Gson().toJson(teacher));
                    if(!this.containsTeacher(teacher, teacherList)) {
                        teacherList.add(teacher);
                    }
                }
                new StringBuilder().append("Teachers: ").append(new Gson().toJson(teacherList));
                // The teacher text is rebuilt from the whole list for every group, so after the
                // loop it names every unique teacher once. For example, groups A (T1) and B (T1,
                // T2) give "T1, " after A and "T1, T2" after B.
                teacherNames.setLength(0);
                for (int t_index2 = 0; t_index2 < teacherList.size(); t_index2++) {
                    TeacherRecipient teacherObj = teacherList.get(t_index2);
                    // A teacher with an empty name is shown by their code instead.
                    teacherNames.append(((!teacherObj.getTeacherName().isEmpty()) ? teacherObj.getTeacherName() : teacherObj.getTeacherCode()));
                    new StringBuilder().append("Teacher i: ").append(t_index2);
                    new StringBuilder().append("Teacher i2: ").append(teacherList.size()-1);
                    new StringBuilder().append("Teacher i3: ").append(teacherList.size());
                    // A comma follows every name except the last teacher in the final group. In
                    // earlier groups, the trailing comma is overwritten by the next rebuild
                    // anyway.
                    if(!(t_index2 == (teacherList.size()-1) && c_index == (this.lessons.get(position).getGroups().size()-1))) {
                        teacherNames.append(", ");
                    }
                }


                courseNames.append(course.getCourseName());

                // Handle course indices
                if (c_index < this.lessons.get(position).getGroups().size() - 2) {
                    courseNames.append(",");
                } else if (this.lessons.get(position).getGroups().indexOf(course) == this.lessons.get(position).getGroups().size() - 2) {
                    courseNames.append(" ");
                    courseNames.append(addition);
                    courseNames.append(" ");
                }

                // Process course short names
                try {
                    // The short caption replaces the caption only when
                    // LessonUtils.shouldUseShortCaption accepts the caption and a short caption
                    // exists. Any exception thrown by the check falls back to the caption.
                    if (LessonUtils.shouldUseShortCaption(course.getCaption()) && course.getShortCaption() != null) {
                        courseShortNames.append(course.getShortCaption());
                    } else {
                        courseShortNames.append(course.getCaption());
                    }
                } catch (Exception e) {
                    courseShortNames.append(course.getCaption());
                }

                // Handle course short names indices
                if (c_index < this.lessons.get(position).getGroups().size() - 2) {
                    courseShortNames.append(",");
                } else if (this.lessons.get(position).getGroups().indexOf(course) == this.lessons.get(position).getGroups().size() - 2) {
                    courseShortNames.append(" ");
                    courseShortNames.append(addition);
                    courseShortNames.append(" ");
                }

                // Process rooms
                List<Room> newRooms = new ArrayList<>();
                for (Room room : course.getRooms()) {
                    if (!containsRoom(room, roomList)) {
                        roomList.add(room);
                        newRooms.add(room);
                    }
                }

                for (Room room : newRooms) {
                    // A separator precedes every collected room except the very first one of the
                    // whole reservation.
                    if (roomList.indexOf(room) > 0) {
                        roomNames.append(", ");
                    }
                    roomNames.append((room.getCaption()));
                }
            }
        }
        AccountRepository settings = AccountRepository.getInstance(this.context);
        // This per-user setting picks the name layout. With "both", codename shows short captions
        // beside the full names. With "only", codename is hidden and the name view shows short
        // captions. Any other value hides codename and keeps the full names.
        final String logo = settings.getCurrentUserString(AuthenticatorService.custMsgShowDisabledKey);
        // Start and end are shown as stored, joined by a dash.
        lessonTimings.append(this.lessons.get(position).getStart()).append("-").append(this.lessons.get(position).getEnd());

        holder.serverName.setText(courseNames);
        holder.serverStatus.setText(roomNames);
        holder.serverUrl.setText(teacherNames.toString());
        holder.time.setText(lessonTimings);
        if (logo.equals("both")) {
            holder.codename.setText(courseShortNames);
        } else if (!logo.equals("only")) {
            holder.codename.setVisibility(View.GONE);
        } else {
            holder.codename.setVisibility(View.GONE);
            holder.serverName.setText(courseShortNames);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Calendar currentTime = Calendar.getInstance();
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            // Parsing with HH:mm yields only a clock time. The next lines copy today's year, month
            // and day of year onto start and end so they can be compared with the current moment.
            startTime.setTime(formatter.parse(this.lessons.get(position).getStart()));
            endTime.setTime(formatter.parse(this.lessons.get(position).getEnd()));
            startTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            startTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            startTime.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));
            endTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            endTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            endTime.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR));
            // The background setting is read as a hex color string. When it is missing or empty,
            // the theme's colorPrimary is written as #RRGGBB with alpha masked off, then read
            // back, so later binds find it already set.
            String bgcolor = settings.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);
            if (bgcolor == null || bgcolor.isEmpty()) {
                // Store the theme's primary color as the default background
                Integer primaryColor = ColorUtils.resolveAttrColor(this.context, R.attr.colorPrimary);
                String hex = String.format("#%06X", 0xFFFFFF & primaryColor);
                settings.setCurrentKeyValue(AuthenticatorService.custScheduleLbgKey, hex);
            }
            bgcolor = settings.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);

            // Generated colors use only the first group. A reservation with no groups throws here,
            // and the styling steps below are skipped.
            if (useGeneratedColors){
                bgcolor = formatColorHex(hashString(getGeneratedColorHex(this.lessons.get(position).getGroups().get(0))));
            }
            int backgroundColor = Color.parseColor(bgcolor);


            // Only the first date in the reservation decides whether the lesson is today.
            Date lessonDate = this.lessons.get(position).getDates().get(0);
            Calendar lesonDateCal = Calendar.getInstance();
            lesonDateCal.setTime(lessonDate);
            Calendar now = Calendar.getInstance();
            boolean isLessonDate = now.get(Calendar.YEAR) == lesonDateCal.get(Calendar.YEAR) && now.get(Calendar.MONTH) == lesonDateCal.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_YEAR) == lesonDateCal.get(Calendar.DAY_OF_YEAR);
            holder.rootCard.setCardBackgroundColor(backgroundColor);
            int textColor = getContrastTextColor(backgroundColor);
            holder.serverName.setTextColor(textColor);
            holder.time.setTextColor(textColor);
            holder.serverStatus.setTextColor(textColor);
            holder.serverUrl.setTextColor(textColor);
            holder.codename.setTextColor(textColor);
            holder.rootCard.setCardBackgroundColor(backgroundColor);
            holder.ongoingIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

            // Both bounds are strict, and the date must be today. For example, with a lesson from
            // 08:15 to 09:45, the icon shows at 09:00 today and is hidden at 10:00.
            if (currentTime.before(endTime) && currentTime.after(startTime) && (isLessonDate)) {
                holder.ongoingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ongoingIcon.setVisibility(View.GONE);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the position captured at bind time and the item at that index
                // when the card is tapped.
                listener.onLessonClick(position,lessons.get(position));
            }
        });
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lessoncard, viewGroup, false);
        return new LessonViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public interface LessonListener{
        void onLessonClick(int position, Reservation object);
    }
}
