/*
 * Rebuilds a ByteStringData from a SafeParcel-encoded Parcel. It reads fields by id until it
 * reaches the object's end offset, then checks that the reader stopped exactly there. The ids do
 * not follow the constructor's argument order: id 2 is the first byte, id 3 the second byte and id
 * 4 the string.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteStringCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // validateObjectHeader returns the absolute position where this object ends, and the loop
        // below runs up to it.
        int end = SafeParcelReader.validateObjectHeader(in);

        // These defaults stay when a field is absent: zero for each byte and null for the string.
        byte first = 0;
        String value = null;
        byte second = 0;

        while (in.dataPosition() < end) {
            int current = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(current)) {
                case 2:
                    first = SafeParcelReader.readByte(in, current);
                    break;
                case 3:
                    second = SafeParcelReader.readByte(in, current);
                    break;
                case 4:
                    value = SafeParcelReader.createString(in, current);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel that carries extra fields still
                    // decodes.
                    SafeParcelReader.skipUnknownField(in, current);
                    break;
            }
        }

        // Throws if reading ran past the end position the header declared.
        SafeParcelReader.ensureAtEnd(in, end);
        return new ByteStringData(first, second, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ByteStringData[size];
    }
}
