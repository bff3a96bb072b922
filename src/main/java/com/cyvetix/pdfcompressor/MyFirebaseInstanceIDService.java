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
		// The refreshed token is handed on to the conversion server, which pushes results to it.
		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String token)
	{
		new SoapHelper(this).registerToken(token);
	}
}
