package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class NumberPayloadParcelable extends ParcelableBase {
    public static final Parcelable.Creator<NumberPayloadParcelable> CREATOR = new NumberPayloadCreator();

    public final int number;

    public final PayloadItem payload;

    public NumberPayloadParcelable(int number, PayloadItem payload) {
        this.number = number;
        this.payload = payload;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Ids 2 and 3 must match NumberPayloadCreator, which reads payload back through
        // PayloadItem.CREATOR; the caller's flags go on to the nested write.
        int header = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 2, number);
        ParcelWriter.writeParcelable(out, 3, payload, flags, false);
        ParcelWriter.finishObject(out, header);
    }
}
