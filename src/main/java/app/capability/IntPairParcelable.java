package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class IntPairParcelable extends ParcelableBase {
    public static final Parcelable.Creator<IntPairParcelable> CREATOR = new IntPairCreator();

    public final int first;

    public final int second;

    public IntPairParcelable(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Ids 2 and 3 must match the cases in IntPairCreator; the header from beginObject is
        // handed to finishObject.
        int header = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 2, first);
        ParcelWriter.writeInt(out, 3, second);
        ParcelWriter.finishObject(out, header);
    }
}
