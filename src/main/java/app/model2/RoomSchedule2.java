package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * One room's lessons over dayCount days between startTime and endTime. The room field is public
 * and can be reassigned; the rest is set only in the constructor.
 */
public class RoomSchedule2 implements Serializable {
    @c_2("room")
    public Room room;
    @c_2("dayCount")
    private int dayCount;
    @c_2("startTime")
    private Date startTime;
    @c_2("endTime")
    private Date endTime;
    @c_2("roomLessonList")
    private List<Lesson> roomLessonList;
    @c_2("viewOnly")
    private boolean viewOnly;

    public RoomSchedule2(Room room, boolean viewOnly, int dayCount, Date startTime, Date endTime, List<Lesson> roomLessonList) {
        this.room = room;
        this.viewOnly = viewOnly;
        this.dayCount = dayCount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.roomLessonList = roomLessonList;
    }

    public List<Lesson> getRoomLessons() {
        return roomLessonList;
    }
}
