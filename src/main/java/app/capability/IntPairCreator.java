/*
 * Rebuilds an IntPairParcelable from a SafeParcel Parcel, taking field 2 as the first int and
 * field 3 as the second. Other ids are skipped, so extra fields are tolerated. Reading ends at the
 * offset from the object header, and ensureAtEnd throws if it ended anywhere else.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        // An absent field stays 0, which cannot be told apart from an encoded 0.
        int first = 0;
        int second = 0;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    first = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    second = SafeParcelReader.readInt(in, current);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new IntPairParcelable(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntPairParcelable[size];
    }
}
