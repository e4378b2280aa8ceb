/*
 * One room's schedule over a span: the room, day count, start and end times, view-only flag and
 * lessons. Only the lesson list has a getter, while room is a public field read directly.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class RoomSchedule2 implements Serializable {
    @SerializedName("room")
    public Room room;
    @SerializedName("dayCount")
    private int dayCount;
    @SerializedName("startTime")
    private Date startTime;
    @SerializedName("endTime")
    private Date endTime;
    @SerializedName("roomLessonList")
    private List<Lesson> roomLessonList;
    @SerializedName("viewOnly")
    private boolean viewOnly;

    /**
     * The arguments put viewOnly second, unlike the field order, so positional calls must follow
     * this signature.
     */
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
