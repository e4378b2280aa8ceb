/*
 * Rebuilds an ItemListCallback from a SafeParcel Parcel. Field 2 is the int, and field 3 is a
 * typed list whose elements CapabilityInfo.CREATOR decodes. Unknown ids are skipped, reading stops
 * at the header's end offset, and ensureAtEnd throws on a mismatch.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        int number = 0;
        // Stays null when field 3 is missing, so the resulting callback's list can be null.
        ArrayList<CapabilityInfo> items = null;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    number = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    items = SafeParcelReader.createTypedList(in, current, CapabilityInfo.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new ItemListCallback(number, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemListCallback[size];
    }
}
