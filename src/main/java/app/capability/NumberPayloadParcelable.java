/*
 * Immutable pair of an int and a PayloadItem, written as SafeParcel fields 2 and 3 and read back
 * by NumberPayloadCreator.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class NumberPayloadParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NumberPayloadParcelable> CREATOR = new NumberPayloadCreator();

    public final int number;

    public final PayloadItem payload;

    public NumberPayloadParcelable(int number, PayloadItem payload) {
        this.number = number;
        this.payload = payload;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, number);
        // The caller's flags pass through unchanged to the nested payload, and a null payload is
        // left out of the parcel.
        SafeParcelWriter.writeParcelable(out, 3, payload, flags, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
