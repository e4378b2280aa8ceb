/*
 * Rebuilds a NumberPayloadParcelable from a SafeParcel Parcel. Field 2 is an int, and field 3 is a
 * PayloadItem decoded by PayloadItem.CREATOR. Unknown ids are skipped, reading stops at the
 * header's end offset, and ensureAtEnd throws if the reader ended elsewhere.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NumberPayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        int number = 0;
        // When those fields are absent, the result keeps 0 and a null payload.
        PayloadItem payload = null;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    number = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    payload = SafeParcelReader.createParcelable(in, current, PayloadItem.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new NumberPayloadParcelable(number, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NumberPayloadParcelable[size];
    }
}
