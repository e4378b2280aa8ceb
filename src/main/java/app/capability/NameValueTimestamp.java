/*
 * Immutable record of two strings and a long, written as SafeParcel fields 2, 3 and 4.
 * NameValueTimestampCreator reads them back under the same ids.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class NameValueTimestamp extends AbstractSafeParcelable {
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
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 2, first, false);
        SafeParcelWriter.writeString(out, 3, second, false);
        // Field 4 holds an 8-byte long, and the creator reads it with readLong.
        SafeParcelWriter.writeLong(out, 4, timestamp);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
