/*
 * Declares the lifecycle hooks a messaging manager receives, each taking the owning activity and a
 * flag telling whether that activity makes the call; MessagingManager gives every one a default
 * that does nothing and returns false.
 */
package jp.co.evvatec.putirabi.messaging.xadpushnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface ActivityEventWrapper {
	public boolean onCreate(final Activity owner, final boolean isStartedFromActivity, final Bundle savedInstanceState);
	public boolean onResume(final Activity owner, final boolean isStartedFromActivity);
	
	public boolean onPause(final Activity owner, final boolean isStartedFromActivity);

    public boolean onActivityResult(final Activity owner, final boolean isStartedFromActivity, final int requestCode, final int resultCode, final Intent data);
	public boolean onNewIntent(final Activity owner, final boolean isStartedFromActivity, final Intent intent);
	
	public boolean onDestroy(final Activity owner, final boolean isStartedFromActivity);
}
