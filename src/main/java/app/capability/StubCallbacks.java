/*
 * Gives every ParcelCallbacks method shown here a default that throws
 * UnsupportedOperationException. Subclasses override only the callbacks they expect, so a callback
 * they did not handle fails loudly instead of being dropped. Nine of these methods are final:
 * onResult, onEvent, onService, onIntString, onSession, onStream, onLegacy, onNode and onResponse.
 * Because they are final, they throw for every subclass. The class is not abstract, and a direct
 * instance rejects every callback.
 */
package app.capability;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public class StubCallbacks extends ParcelCallbacks {
    @Override
    public final void onResult(ResultCallback resultCallback) {
        // Final, so no subclass can accept onResult; delivering one always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnection(ConnectionCallback connectionCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatus(StatusCallback statusCallback) {
        // onStatus and onStatusUpdate both take a StatusCallback. A subclass must override each
        // one it expects, because overriding only one leaves the other throwing.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onEvent(EventCallback eventCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapabilityInfoWrapper(CapabilityInfoWrapper capabilityInfoWrapper) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onService(ServiceCallback serviceCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onIndexedItem(IndexedItem indexedItem) {
        throw new UnsupportedOperationException();
    }

    /**
     * This default throws without closing the DataHolder, so any override takes charge of the
     * holder it receives.
     */
    @Override
    public void onDataHolder(DataHolder dataHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onNumberPayload(NumberPayloadParcelable numberPayloadParcelable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFilter(FilterCallback filterCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onIntString(IntStringData intStringData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onItem(ItemCallback itemCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onIntPair(IntPairParcelable intPairParcelable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDescriptor(DescriptorParcelable descriptorParcelable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onList(ListCallback listCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onApiStatus(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onValue(ValueCallback valueCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onSession(SessionCallback sessionCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onStream(StreamCallback streamCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFile(FileCallback fileCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGroup(GroupCallback groupCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPermission(PermissionCallback permissionCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapability(CapabilityCallback capabilityCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void onLegacy(LegacyCallback legacyCallback) {
        // Deprecated and final, so every subclass rejects legacy callbacks.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onNode(NodeCallback nodeCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onItemList(ItemListCallback itemListCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onOption(OptionCallback optionCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatusUpdate(StatusCallback statusCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSingleInt(SingleIntData singleIntData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onResponse(ResponseParcel responseParcel) {
        throw new UnsupportedOperationException();
    }
}
