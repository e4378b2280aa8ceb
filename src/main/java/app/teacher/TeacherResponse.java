/*
 * RoomSchedule2 subclass that adds the teacher's lessons from the JSON key "teacherLessons". Its
 * constructor passes null as the first superclass argument and a new empty list as the last, with
 * the boolean, pattern id and two dates forwarded between them.
 */
package app.teacher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model2.RoomSchedule2;

import com.google.gson.annotations.SerializedName;

public class TeacherResponse extends RoomSchedule2 {
	@SerializedName("teacherLessons")
	private List<TeacherDetail> teacherLessons;

	public TeacherResponse(boolean teacherId, int patternId,
						   Date showDate,
						   Date latestDate,
						   List<TeacherDetail> teacherLessons) {
		super(null, teacherId, patternId, showDate, latestDate, new ArrayList<>());
		this.teacherLessons = teacherLessons;

	}

	public List<TeacherDetail> getTeacherLessons() {
		return teacherLessons;
	}
}
