/*
 * Adds one flag to a lesson event and passes every other value unchanged to LessonEvent's
 * constructor.
 */
package observations;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import app.model2.Course;
import app.model2.LessonEvent;
import app.model2.TeacherRecipient;

/**
 * A lesson observation as WilmaJsonMapper.parseEvent reads it: a LessonEvent that also says
 * whether the guardian may save an excuse for it. NotificationClarifyDialog gets it as an intent
 * extra, so it stays Serializable through LessonEvent.
 */
public class Observation extends LessonEvent {
    /**
     * When the JSON lacks this key, the field keeps its default of false.
     */
    @SerializedName("allowSaveExcuse")
    private boolean allowSaveExcuse;

    /**
     * The flag comes second, right after the id, while the superclass takes the remaining values
     * in the same order without it.
     */
    public Observation(int id, boolean allowSaveExcuse, Date timestamp, int duration, TeacherRecipient teacher, Course course,
                       int typeId, String typeCode, String typeShort, String typeName,
                       String foregroundColor, String backgroundColor, boolean requiresClearance,
                       String observationInfo) {
        super(id, timestamp, duration, teacher, course, typeId, typeCode, typeShort, typeName,
                foregroundColor, backgroundColor, requiresClearance, observationInfo);
        this.allowSaveExcuse = allowSaveExcuse;
    }
}
