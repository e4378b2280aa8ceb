/*
 * Decodes a DescriptorParcelable from a SafeParcel Parcel. Field 2 is an int, field 3 is a
 * ParcelFileDescriptor built through its own CREATOR, and any other id is skipped. Reading stops
 * at the object's end offset, and ensureAtEnd throws if the position overshot it.
 */
package app.capability;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DescriptorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);

        // If a field is absent, the result keeps 0 and a null descriptor.
        int number = 0;
        ParcelFileDescriptor fileDescriptor = null;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    number = SafeParcelReader.readInt(in, current);
                    break;
                case 3:
                    // The nested descriptor is read within this field's own length header.
                    fileDescriptor = SafeParcelReader.createParcelable(in, current, ParcelFileDescriptor.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new DescriptorParcelable(number, fileDescriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DescriptorParcelable[size];
    }
}
