package bounce;

import android.view.MotionEvent;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

/**
 * Touch listener that shrinks its view while pressed and lets it spring back on release; every
 * event then goes on to the caller's listener.
 */
public class BounceTouchHelper implements View.OnTouchListener {

    private static final float PRESSED_SCALE = 0.9f;

    private final Spring spring = SpringSystem.create().createSpring();
    private View.OnTouchListener touchListener;

    public BounceTouchHelper(final View view) {
        // 0 is at rest, 1 is pressed.
        spring.addListener(new SimpleSpringListener() {
            @Override public void onSpringUpdate(Spring spring) {
                float scale = 1 - (1 - PRESSED_SCALE) * (float) spring.getCurrentValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                spring.setEndValue(1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                spring.setEndValue(0);
                break;
        }
        return touchListener != null && touchListener.onTouch(v, event);
    }
}
