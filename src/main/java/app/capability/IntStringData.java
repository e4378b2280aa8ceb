package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class IntStringData extends ParcelableBase {
    public static final Parcelable.Creator<IntStringData> CREATOR = new IntStringCreator();

    public final int number;

    public final String text;

    public IntStringData(int number, String text) {
        this.number = number;
        this.text = text;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Ids 2 and 3 must match IntStringCreator, which leaves text null when id 3 is absent.
        int header = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 2, number);
        ParcelWriter.writeString(out, 3, text, false);
        ParcelWriter.finishObject(out, header);
    }
}
