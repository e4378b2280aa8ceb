/*
 * Parcelable that carries an int and a ParcelFileDescriptor as SafeParcel fields 2 and 3.
 * DescriptorCreator reads them back.
 */
package app.capability;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class DescriptorParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DescriptorParcelable> CREATOR = new DescriptorCreator();

    public final int number;

    public final ParcelFileDescriptor descriptor;

    public DescriptorParcelable(int number, ParcelFileDescriptor descriptor) {
        this.number = number;
        this.descriptor = descriptor;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, number);
        // flags | 1 sets PARCELABLE_WRITE_RETURN_VALUE, which makes ParcelFileDescriptor close its
        // descriptor after writing it. The descriptor held here is no longer usable once the
        // object has been written.
        SafeParcelWriter.writeParcelable(out, 3, descriptor, flags | 1, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
