/*
 * A Lesson extended with the list of courses it covers. Every Lesson argument, including the int
 * isReservable, is passed unchanged and in the same order to the superclass constructor. Only the
 * course list is kept in this class, as the reference given.
 */
package app.teacher;

import java.util.Date;
import java.util.List;

import app.model2.Lesson;
import app.model2.TeacherRecipient;

public class TeacherDetail extends Lesson {
	private List<CourseItem> courses;

	public TeacherDetail(String longDate,
						 String longTime,
						 Date reservationDate,
						 Date start, Date end,
						 String title,
						 String longTitle,
						 String room,
						 int count,
						 String shortcut,
						 String lessonSubject,
						 int isReservable,
						 List<TeacherRecipient> recipients,
						 String info,
						 List<CourseItem> courses) {
		super(longDate, longTime, reservationDate, start, end, title, longTitle,
				room, count, shortcut, lessonSubject,
				isReservable, recipients, info);

		this.courses = courses;
	}

	public List<CourseItem> getCourses() {
		return courses;
	}
}
