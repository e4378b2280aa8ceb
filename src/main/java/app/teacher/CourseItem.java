/*
 * Gson-mapped course entry: the JSON "id" becomes the int lessonId, alongside a code name, caption
 * and name. The constructor sets all four fields when entries are built in code.
 */
package app.teacher;

import com.google.gson.annotations.SerializedName;

public class CourseItem {
	@SerializedName("id")
	private int lessonId;
	/**
	 * codeName has no getter here, so it is set but never read in this class.
	 */
	@SerializedName("codename")
	private String codeName;
	@SerializedName("caption")
	private String caption;
	@SerializedName("name")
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

	public String getName() {
		return name;
	}
}
