/*
 * Listener that holds an array of IntentFilters and an action string for callers to read back.
 * Every callback shown ignores its argument, except onDataBuffer, which closes the DataHolder it
 * receives.
 */
package app.capability;

import android.content.IntentFilter;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public final class IntentFilterHolder<T> extends ListenerBase {
	/**
	 * The array is stored as given, and getIntentFilters returns this same array, so a caller's
	 * changes to it are seen here.
	 */
	private android.content.IntentFilter[] filters;
	private String action;

	public IntentFilterHolder(IntentFilter[] filters, String action) {
		this.filters = filters;
		this.action = action;
	}

    @Override
    public final void onMessageCallback(MessageCallback m) {
        // no-op
    }

    @Override
    public final void onRecordList(List<CapabilityRecord> capabilityRecords) {
        // no-op
    }

    @Override
    public final void onClientResult(ClientRecord clientRecord, ResultRecord resultRecord) {
        // no-op
    }

    @Override
    public final void onByteStringData(ByteStringData byteStringData) {
        // noop
    }

    @Override
    public final void onChange(ChangeCallback changeCallback) {
        // no-op
    }

    public final IntentFilter[] getIntentFilters() {
        return this.filters;
    }

    public final String getAction() {
        return this.action;
    }

    @Override
    public final void onRecordAttached(CapabilityRecord capabilityRecord) {
        // no-op
    }

    @Override
    public final void onCapabilityInfo(CapabilityInfo capabilityInfo) {
        // no-op
    }

    @Override
    public final void onDataBuffer(DataHolder dataHolder) {
        // The holder is closed here because this listener reads none of its rows and keeps no
        // reference to it.
        dataHolder.close();
    }

    @Override
    public final void onRecordDetached(CapabilityRecord capabilityRecord) {
        // no-op
    }

    @Override
    public final void onClientRecord(ClientRecord clientRecord) {
        // no-op
    }
}
