package at.elsatro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncAdapter;

/**
 * A service, which is associated with the custom SyncAdapter.
 * 
 * When a sync is to be done, the Sync Manager gets the SyncAdapter's IBinder
 * by invoking onBind(). The Sync Manager then uses the IBinder to call into
 * the SyncAdapter to perform the sync.
 */
public class SyncService extends Service {

	// Storage for an instance of the sync adapter
	private static SyncAdapter syncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object syncLock = new Object();

	/**
	 * onCreate has run before onBind, so the static syncAdapter is non-null here.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		/*
		 * Get the object that is used by the sync mechanism to invoke the
		 * SyncAdapter.
		 */
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * The adapter is static and shared by every instance of this service. It gets the application
	 * context, so the service itself isn't kept alive by the static field.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * Create the SyncAdapter as a singleton.
		 */
		synchronized (syncLock) {
			// Creation runs under the lock, so only one adapter is ever built.
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

}
