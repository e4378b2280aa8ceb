package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class NameValueTimestamp extends ParcelableBase {
    public static final Parcelable.Creator<NameValueTimestamp> CREATOR = new NameValueTimestampCreator();

    public final String first;

    public final String second;

    public final long timestamp;

    public NameValueTimestamp(String first, String second, long timestamp) {
        this.first = first;
        this.second = second;
        this.timestamp = timestamp;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Ids 2, 3 and 4 must match NameValueTimestampCreator, which reads id 2 as name and id 3
        // as value; a missing timestamp reads back as 0.
        int header = ParcelWriter.beginObject(out);
        ParcelWriter.writeString(out, 2, first, false);
        ParcelWriter.writeString(out, 3, second, false);
        ParcelWriter.writeLong(out, 4, timestamp);
        ParcelWriter.finishObject(out, header);
    }
}
