package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NameValueTimestampCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String name = null;
        long timestamp = 0L;
        String value = null;
        while (in.dataPosition() < end) {
            final int current = SafeParcelReader.readHeader(in);
            switch ((char)SafeParcelReader.getFieldId(current)) {
                case '\u0002': {
                    name = SafeParcelReader.createString(in, current);
                    continue;
                }
                case '\u0003': {
                    value = SafeParcelReader.createString(in, current);
                    continue;
                }
                case '\u0004': {
                    timestamp = SafeParcelReader.readLong(in, current);
                    continue;
                }
                default: {
                    SafeParcelReader.skipUnknownField(in, current);
                    continue;
                }
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new NameValueTimestamp(name, value, timestamp);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new NameValueTimestamp[size];
    }
}
