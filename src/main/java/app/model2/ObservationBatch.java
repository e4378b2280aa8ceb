/*
 * Pairs a list of lesson events with a timestamp; both are set by the constructor and only read
 * afterwards, and the list is handed out as stored, not copied.
 */
package app.model2;

import java.util.Date;
import java.util.List;

public class ObservationBatch {
    @com.google.gson.annotations.SerializedName("observationList")
    private List<LessonEvent> observationList;
    @com.google.gson.annotations.SerializedName("timeStamp")
    private Date timeStamp;

    public ObservationBatch(List<LessonEvent> observationList, Date timeStamp) {
        this.observationList = observationList;
        this.timeStamp = timeStamp;
    }

    public List<LessonEvent> getObservationList() {
        return observationList;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
