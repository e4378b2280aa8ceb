/*
 * Parcelable that pairs an int with a CapabilityInfo. It writes the int as SafeParcel field 2 and
 * the nested info as field 3, passing along the caller's flags. CapabilityInfoWrapperCreator reads
 * them back.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class CapabilityInfoWrapper extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CapabilityInfoWrapper> CREATOR = new CapabilityInfoWrapperCreator();

    public final int number;

    public final CapabilityInfo info;

    public CapabilityInfoWrapper(int number, CapabilityInfo info) {
        this.number = number;
        this.info = info;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, number);
        // The false argument means a null info is left out of the parcel rather than written as a
        // null marker.
        SafeParcelWriter.writeParcelable(out, 3, info, flags, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
