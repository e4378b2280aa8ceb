/*
 * Parcelable that holds an int and a list of CapabilityInfo. It writes them as SafeParcel field 2
 * and typed-list field 3, and ItemListCreator reads them back.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.List;

public final class ItemListCallback extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ItemListCallback> CREATOR = new ItemListCreator();

    public final int number;

    public final List<CapabilityInfo> items;

    public ItemListCallback(int number, List<CapabilityInfo> items) {
        this.number = number;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, number);
        // Each element is written through CapabilityInfo's own writeToParcel. The false argument
        // leaves out a null list instead of writing a null marker.
        SafeParcelWriter.writeTypedList(out, 3, items, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
