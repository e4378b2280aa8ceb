/*
 * Immutable int and string pair written as SafeParcel fields 2 and 3 and decoded by
 * IntStringCreator.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class IntStringData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntStringData> CREATOR = new IntStringCreator();

    public final int number;

    public final String text;

    public IntStringData(int number, String text) {
        this.number = number;
        this.text = text;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, number);
        // With false, a null text is left out of the parcel, and the creator then leaves the text
        // null on read.
        SafeParcelWriter.writeString(out, 3, text, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
