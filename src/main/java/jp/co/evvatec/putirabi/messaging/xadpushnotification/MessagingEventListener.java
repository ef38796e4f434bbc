/*
 * Groups the three callback types a messaging manager reports through: the setup result, the
 * registration id from the notification service, and the register or unregister outcome from the
 * external server. Each nested interface has a NULL instance whose methods do nothing. Callers can
 * pass it in place of a missing listener, as createCommunicationWithExternalServerTask does.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification;

public interface MessagingEventListener {

	public static interface SetupListener {
		public static final SetupListener NULL = new SetupListener() {
			@Override
			public void onSetupResult(final boolean isSuccess) {
			}
		};

		public void onSetupResult(final boolean isSuccess);
	}

	public static interface RegistrationIDListener {
		public static final RegistrationIDListener NULL = new RegistrationIDListener() {
			public void onGotRegistrationID(final boolean isSuccess, final String registerId) {
			}

		};

		public void onGotRegistrationID(final boolean isSuccess, final String registerId);
	}

	public static interface RegistrationResultListener {
		public static final RegistrationResultListener NULL = new RegistrationResultListener() {
			@Override
			public void onUnRegisterNotification(final boolean isSuccess, final String errorMassage) {
			}

			@Override
			public void onRegisterNotification(final boolean isSuccess, final String errorMassage) {
			}
		};

		public void onRegisterNotification(final boolean isSuccess, final String errorMassage);

		public void onUnRegisterNotification(final boolean isSuccess,final String errorMassage);
	}
	
}
