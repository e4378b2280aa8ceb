package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntStringCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.y(in);

        int number = 0;
        String text = null;

        // Reads until end in any order; ids 2 and 3 match IntStringData.writeToParcel. Missing
        // fields leave number 0 and text null.
        while (in.dataPosition() < end) {
            int current = SafeParcelReader.r(in);

            switch (SafeParcelReader.k(current)) {
                case 2:
                    number = SafeParcelReader.t(in, current);
                    break;
                case 3:
                    text = SafeParcelReader.e(in, current);
                    break;
                default:
                    SafeParcelReader.x(in, current);
                    break;
            }
        }

        SafeParcelReader.j(in, end);
        return new IntStringData(number, text);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntStringData[size];
    }
}
