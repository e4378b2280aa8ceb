package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteStringCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.y(in);

        byte first = 0;
        String value = null;
        byte second = 0;

        // Reads until end in any order. Ids 2 and 3 are bytes and id 4 is the string, while the
        // constructor takes first, second, value, so id order and argument order differ.
        while (in.dataPosition() < end) {
            int current = SafeParcelReader.r(in);

            switch (SafeParcelReader.k(current)) {
                case 2:
                    first = SafeParcelReader.n(in, current);
                    break;
                case 3:
                    second = SafeParcelReader.n(in, current);
                    break;
                case 4:
                    value = SafeParcelReader.e(in, current);
                    break;
                default:
                    SafeParcelReader.x(in, current);
                    break;
            }
        }

        SafeParcelReader.j(in, end);
        return new ByteStringData(first, second, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ByteStringData[size];
    }
}
