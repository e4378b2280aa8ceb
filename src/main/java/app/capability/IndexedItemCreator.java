/*
 * Rebuilds an IndexedItem from a SafeParcel Parcel. Field 2 is an int, and field 3 is a NestedItem
 * decoded by NestedItem.CREATOR. Unknown ids are skipped, decoding stops at the object's end
 * offset, and ensureAtEnd rejects a parcel whose fields ran past it.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IndexedItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        // If a field is missing, the result keeps 0 and a null item.
        int number = 0;
        NestedItem item = null;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    number = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    item = SafeParcelReader.createParcelable(in, current, NestedItem.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new IndexedItem(number, item);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IndexedItem[size];
    }
}
