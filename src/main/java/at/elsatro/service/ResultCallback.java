package at.elsatro.service;

import android.os.Bundle;

/**
 * Callback that receives a numeric result code and a Bundle of data, as delivered by a
 * ResultReceiver.
 */
public interface ResultCallback {

    void onResult(int resultCode, Bundle bundle);

}
