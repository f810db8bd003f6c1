package app.ui;

import android.view.MotionEvent;

/**
 * Tells its listener when a touch goes down on the view and when it is lifted, cancelled or
 * leaves the view's bounds.
 */
public class TouchHelper {

    public interface StateListener {
        void onStateChanged(boolean touched);
    }

    private final StateListener listener;
    private int width;
    private int height;
    private boolean touched;

    public TouchHelper(StateListener listener) {
        this.listener = listener;
    }

    public void setBounds(int left, int right, int top, int bottom) {
        width = right - left;
        height = bottom - top;
    }

    private void setTouched(boolean touched) {
        if (this.touched != touched) {
            this.touched = touched;
            listener.onStateChanged(touched);
        }
    }

    /**
     * Returns true while the touch is held on the view.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setTouched(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > width || event.getY() > height) {
                    setTouched(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setTouched(false);
                break;
        }
        return touched;
    }
}
