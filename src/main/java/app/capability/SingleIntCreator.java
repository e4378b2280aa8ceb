/*
 * Rebuilds a SingleIntData from a SafeParcel Parcel whose only used field, id 2, is an int. Any
 * other field is skipped, and ensureAtEnd checks that reading finished at the header's end.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SingleIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        int number = 0;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            // If id 2 appears more than once, the last value read wins.
            if (SafeParcelReader.getFieldId(current) != 2)
                SafeParcelReader.skipUnknownField(in, current);
            else
                number = SafeParcelReader.readInt(in, current);
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new SingleIntData(number);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SingleIntData[size];
    }
}
