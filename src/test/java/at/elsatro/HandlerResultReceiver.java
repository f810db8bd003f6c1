package at.elsatro;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A result goes to the receiver's handler, as on Android (Robolectric's own receiver answers on the
 * sending thread). Every test has it, through robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiver {
    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        ReflectionHelpers.<Handler>getField(receiver, "mHandler").post(new Runnable() {
            public void run() {
                ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        });
    }
}
