package app.wear;

import messaging.WearMessenger;

public class WearAppHolder {
	private static WearAppHolder instance;
	private final WearMessenger messenger;

	private WearAppHolder(WearMessenger messenger) {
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
	public synchronized static WearAppHolder init(WearMessenger messenger) {
		if (instance != null)
			throw new RuntimeException("Initialization already done");

		instance = new WearAppHolder(messenger);
		return instance;
	}

	public void openWearApp() {
		messenger.sendMessage("wplus_wear_phone_app");
	}

	public WearMessenger getMessenger() {
		return messenger;
	}
}
