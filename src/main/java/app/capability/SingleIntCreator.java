package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SingleIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.y(in);

        int number = 0;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.r(in);

            // Only id 2 is read, matching the single int field; every other id goes to x, and
            // without id 2 number stays 0.
            if (SafeParcelReader.k(current) != 2)
                SafeParcelReader.x(in, current);
            else
                number = SafeParcelReader.t(in, current);
        }

        SafeParcelReader.j(in, end);
        return new SingleIntData(number);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SingleIntData[size];
    }
}
