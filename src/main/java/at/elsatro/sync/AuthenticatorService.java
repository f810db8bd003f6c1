package at.elsatro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.AccountAuthenticator;

/**
 * This service handles Authenticator requests. A bound service whose lifetime
 * is managed by the system.
 */
public class AuthenticatorService extends Service {

	// Instance field that stores the authenticator object
	private AccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		// The system calls onCreate before onBind, so authenticator is set by now.
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		// Instantiate the authenticator object
		authenticator = new AccountAuthenticator(this);
	}
}
