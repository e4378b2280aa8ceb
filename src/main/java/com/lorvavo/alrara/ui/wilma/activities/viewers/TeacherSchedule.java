/*
 * Reuses the room week screen for one teacher. onCreate turns the "teacher" extra into a "room"
 * extra before the parent's setup runs, and requestOtherWeek asks the Wilma client for the
 * teacher's week in place of the room's. The answer arrives in onTeacherResponse, which fills the
 * day list that its own DayAdapter shows and also passes the lessons to the parent's handling.
 * scheduleDays is shared with the adapter, so it is cleared and refilled but never replaced. Load
 * errors go to the parent's credentials handling.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import app.model2.Lesson;
import app.model2.Room;
import app.model2.RoomSchedule2;
import app.model5.Info;

import app.schedule.DayAdapter;
import app.schedule.DayLessons;

import app.teacher.TeacherDetail;
import app.teacher.TeacherResponse;

import app.wilma.WilmaClient2;

/**
 * Shows one teacher's week, grouped by day, each lesson with its rooms: the room week's screen,
 * empty state and session handling, with the teacher's week in place of the room's. The teacher
 * comes from the "teacher" intent extra (an Info from the teachers list: code = teacher id,
 * label = name, detail = caption).
 */
public class TeacherSchedule extends RoomSchedule implements WilmaClient2.TeachersCallback, DayAdapter.DayClickListener {

    /** Filled in place by onTeacherResponse; the adapter holds this same list. */
    private final List<DayLessons> scheduleDays = new ArrayList<>();
    /**
     * Created in onCreate after super.onCreate, over scheduleDays.
     */
    private DayAdapter scheduleAdapter;
    /**
     * Null when the activity was started without a "teacher" extra.
     */
    private Info teacher;

    /** Loads the week with the server URL and session of the merged current profile. */
    @Override
    boolean requestOtherWeek() {
        AccountRepository accountManager = AccountRepository.getInstance(this);
        // The merged current profile is read twice, once for the server URL and once for the
        // cookies. The answer comes back through onTeacherResponse or onLoadError.
        WilmaClient2.getInstance(this).getTeacherSchedule(teacher, this, accountManager.getMergedCurrentProfile().getWilmaServerUrl(), accountManager.getMergedCurrentProfile().getCookies());
        // Always returns true once the request has been sent.
        return true;
    }

    /**
     * Groups the lessons by date, days ascending and each day's lessons by start time, which
     * DayAdapter needs for the day's time span. The room week takes the same lessons, and its own
     * list of days shows this list or the empty state.
     */
    @Override
    public void onTeacherResponse(TeacherResponse response, int code) {
        List<Lesson> lessons = new ArrayList<>();
        for (TeacherDetail lesson : response.getTeacherLessons()) {
            // Lessons missing a date, start or end are dropped, so the comparator and the TreeMap
            // key below never see null.
            if (lesson.getDate() != null && lesson.getStart() != null && lesson.getEnd() != null)
                lessons.add(lesson);
        }
        // Sorting once before grouping keeps each day in start order, because lessons are appended
        // to their day in this order. For example, Monday 10:00 then Monday 8:00 becomes the
        // Monday list [8:00, 10:00].
        lessons.sort(Comparator.comparing(Lesson::getStart));
        // The TreeMap keeps days in ascending date order, and lessons with an equal Date share one
        // list.
        TreeMap<Date, List<TeacherDetail>> byDate = new TreeMap<>();
        for (Lesson lesson : lessons)
            byDate.computeIfAbsent(lesson.getDate(), date -> new ArrayList<>()).add((TeacherDetail) lesson);
        // Cleared in place rather than replaced, because the adapter holds this same list.
        scheduleDays.clear();
        byDate.forEach((date, day) -> scheduleDays.add(new DayLessons(day, date)));
        scheduleAdapter.notifyDataSetChanged();
        // The parent gets the same filtered, sorted lessons wrapped in a RoomSchedule2, with the
        // other constructor arguments fixed.
        onLessonsLoaded(new RoomSchedule2(null, true, 0, null, null, lessons), code);
    }

    @Override
    public void onTeachersLoaded(List<Info> teachers, int code) {
    }

    /** As the room week's: retry reloads, success or a new password signs in again, dismissing closes. */
    @Override
    public void onLoadError(HashMap<String, String> data, int code) {
        onCredentialsError(data, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        teacher = (Info) getIntent().getSerializableExtra("teacher");
        // The room week finishes without a room: the teacher stands in for it, and requestOtherWeek
        // asks for the teacher's week. Without a "teacher" extra the activity finishes unloaded.
        if (teacher != null)
            getIntent().putExtra("room", new Room(teacher.getCode(), teacher.getLabel(), teacher.getDetail()));
        // The "room" extra has to be in place before this call. The view lookup below has to
        // follow it, since the parent sets the layout.
        super.onCreate(savedInstanceState);
        // This activity is the day click listener, and false is passed as the adapter's last
        // argument.
        scheduleAdapter = new DayAdapter(this, scheduleDays, this, false);
        ((RecyclerView) findViewById(R.id.scheduleView)).setAdapter(scheduleAdapter);
        if (teacher != null) {
            // Title and subtitle are set after the parent's setup, from the teacher's label and
            // detail.
            setTitle(teacher.getLabel());
            getSupportActionBar().setSubtitle(teacher.getDetail());
        }
    }
}
