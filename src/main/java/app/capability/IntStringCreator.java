/*
 * Rebuilds an IntStringData from a SafeParcel Parcel, where field 2 is the int and field 3 the
 * string. Unknown ids are skipped. The loop stops at the end offset from the object header, and
 * ensureAtEnd throws if the reader ended anywhere else.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntStringCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        // Absent fields give 0 and a null text.
        int number = 0;
        String text = null;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    number = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    text = SafeParcelReader.createString(in, current);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new IntStringData(number, text);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntStringData[size];
    }
}
