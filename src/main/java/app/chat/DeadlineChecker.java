/*
 * Decides whether an exam counts as late by comparing the current time with the exam's date and,
 * on the exam day, with the end time of a lesson of the exam's course in the schedule's current
 * day. The single static method keeps no state between calls.
 */
package app.chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.model2.Course;
import app.model2.Exam;
import app.model2.Reservation;
import app.model2.SchoolSchedule;
import app.sync.DateUtils2;

public class DeadlineChecker {

	/**
	 * Returns true once the exam date has passed. On the exam day itself, when a
	 * scheduled class of the exam's course is found, only after that class has
	 * ended.
	 */
	public static boolean isLate(Exam exam, SchoolSchedule schoolschedule) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

		if (new Date().after(exam.getDate())) {
			if (DateUtils2.isSameDay(new Date(), exam.getDate())) {
				if (exam.getCourse() != null) {
					int courseId = exam.getCourse().getCourseId();

					// Retrieve exam class
					Reservation reservation = null;
					if (schoolschedule != null) {
						// Scans the current day's lessons for one whose groups include the exam's
						// course id; break leaves only the inner loop, so when several lessons
						// match, the last one is kept.
						for (Reservation res : schoolschedule.getCurrentScheduleDay().getLessons()) {
							if (res.getGroups() != null && !res.getGroups().isEmpty()) {
								for (Course grp : res.getGroups()) {
									if (grp != null) {
										if (grp.getCourseId() == courseId) {
											reservation = res;
											break;
										}
									}
								}
							}
						}
					}

					if (reservation != null) {

						Calendar now = Calendar.getInstance();
						try {
							Date classEnd = formatter.parse(reservation.getEnd());
							Calendar endTime = Calendar.getInstance();
							endTime.setTime(classEnd);
							// Parsing HH:mm yields that time on the formatter's base date, so the
							// day and year are moved to today; an end of 10:30 checked at 11:00
							// gives true.
							endTime.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
							endTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
							return now.getTime().after(endTime.getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						return true;
					}
				}
				return true;
			}
			return true;
		}
		return false;
	}
}
