package app.teacher;

import ej.c_2;

/**
 * Only the caption and lesson id are exposed through getters.
 */
public class CourseItem {
	@c_2("id")
	private int lessonId;
	@c_2("codename")
	private String codeName;
	@c_2("caption")
	private String caption;
	@c_2("name")
	private String name;

	public CourseItem(int lessonId, String codeName, String caption, String name) {
		this.lessonId = lessonId;
		this.codeName = codeName;
		this.caption = caption;
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public int getLessonId() {
		return lessonId;
	}
}
