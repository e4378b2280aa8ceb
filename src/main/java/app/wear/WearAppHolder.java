package app.wear;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

public class WearAppHolder {
	private static final String PHONE_CAPABILITY = "wplus_wear_phone_app";
	private static final String WATCH_CAPABILITY = "wplus_wear_watch_app";
	private static WearAppHolder instance;
	private final CapabilityClient messenger;

	private WearAppHolder(CapabilityClient messenger) {
		this.messenger = messenger;
	}

	public static WearAppHolder getInstance() {
		WearAppHolder result = instance;
		if (result == null)
			throw new RuntimeException("Init not called");
		return result;
	}

	/**
	 * init must run exactly once before getInstance. A second init, or getInstance before init,
	 * throws RuntimeException.
	 */
	public synchronized static WearAppHolder init(CapabilityClient messenger) {
		if (instance != null)
			throw new RuntimeException("Initialization already done");

		instance = new WearAppHolder(messenger);
		return instance;
	}

	public void openWearApp() {
		sendMessage("wplus_wear_phone_app");
	}

	/**
	 * Advertises the phone app's capability, so the watch app finds this phone among the
	 * connected nodes.
	 */
	public void start() {
		messenger.addLocalCapability(PHONE_CAPABILITY);
	}

	/**
	 * Sends a message with the given path and no data to every reachable node that runs the watch
	 * app.
	 */
	private void sendMessage(final String path) {
		final MessageClient messageClient = Wearable.getMessageClient(messenger.getApplicationContext());
		messenger.getCapability(WATCH_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
				.addOnSuccessListener((CapabilityInfo info) -> {
					for (Node node : info.getNodes()) {
						messageClient.sendMessage(node.getId(), path, new byte[0]);
					}
				});
	}

	public CapabilityClient getMessenger() {
		return messenger;
	}
}
