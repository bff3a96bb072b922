package com.cyvetix.pdfcompressor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Instance ID token refreshes.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private static final String TAG = "MyFirebaseIIDService";

	@Override
	public void onTokenRefresh()
	{
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		// The refreshed token is handed on here, and sendRegistrationToServer does nothing with
		// it, so no server learns of the new token.
		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String token)
	{
	}
}
