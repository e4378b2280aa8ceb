/*
 * Parcelable capability record made of a non-null name and a non-null list of CapabilityRecord
 * entries. It is written as SafeParcel fields 2 and 3 and read back through ItemListCreator2.
 * Equality and the hash code use both the name and the list. getNodes builds a HashSet from the
 * list on first use, under a lock, and returns that same set on later calls.
 */
package app.capability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.wearable.Node;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CapabilityInfo extends AbstractSafeParcelable implements com.google.android.gms.wearable.CapabilityInfo {
    public static final Parcelable.Creator<CapabilityInfo> CREATOR = new ItemListCreator2();

    private final String name;

    private final List<CapabilityRecord> capabilities;

    /**
     * Null until the first getNodes call fills it.
     */
    private Set<Node> capabilitySet;

    /**
     * Guards the lazy creation of capabilitySet, so concurrent getNodes calls build it only once.
     */
    private final Object lock = new Object();

    public CapabilityInfo(String name, List<CapabilityRecord> capabilities) {
        this.name = name;
        this.capabilities = capabilities;
        this.capabilitySet = null;
        // The fields are assigned before these checks, but the constructor still throws on a null
        // name or list.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(capabilities);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || CapabilityInfo.class != o.getClass())
            return false;

        CapabilityInfo capabilityInfo = (CapabilityInfo) o;

        if (name != null ? !name.equals(capabilityInfo.name) : capabilityInfo.name != null)
            return false;

        if (capabilities != null ? !capabilities.equals(capabilityInfo.capabilities) : capabilityInfo.capabilities != null)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Gives the same value as Objects.hash(name, capabilities): 31 + the name's hash, then
        // times 31 plus the list's hash.
        int result = 31 + (name != null ? name.hashCode() : 0);
        result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
        return result;
    }

    @Override
    public final Set<Node> getNodes() {
        synchronized (lock) {
            // Duplicate list entries collapse into one element in the set. Once the set is cached,
            // later changes to the list are not reflected in it.
            if (capabilitySet == null)
                capabilitySet = new HashSet(capabilities);

            return capabilitySet;
        }
    }

    @Override
    public final String toString() {
        String nameText = name;
        String listText = String.valueOf(this.capabilities);
        // 18 is the exact length of the fixed text: "CapabilityInfo{" is 15 characters, ", " is 2
        // and "}" is 1. The builder therefore never grows.
        StringBuilder sb = new StringBuilder((18 + String.valueOf(nameText).length() + String.valueOf(listText).length()));
        sb.append("CapabilityInfo{").append(nameText).append(", ").append(listText).append("}");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        // These field ids must match the ids the CREATOR reads.
        SafeParcelWriter.writeString(dest, 2, this.name, false);
        SafeParcelWriter.writeTypedList(dest, 3, this.capabilities, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
