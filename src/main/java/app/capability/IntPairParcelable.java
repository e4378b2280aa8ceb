/*
 * Immutable pair of ints written as SafeParcel fields 2 and 3; IntPairCreator reads them back in
 * the same roles.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class IntPairParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntPairParcelable> CREATOR = new IntPairCreator();

    public final int first;

    public final int second;

    public IntPairParcelable(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // beginObjectHeader reserves the header, and finishObjectHeader later fills in its size,
        // so the two calls must surround every field write.
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, first);
        SafeParcelWriter.writeInt(out, 3, second);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
