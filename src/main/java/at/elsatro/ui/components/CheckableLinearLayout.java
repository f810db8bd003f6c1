/*
 * Makes a LinearLayout checkable by forwarding isChecked, setChecked and toggle to its first
 * Checkable child, found once when inflation finishes. Without such a child, or before inflation
 * ends, isChecked returns false and the other two do nothing.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} layout view implementing {@link Checkable}.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stays null until onFinishInflate, so children added in code afterwards are never picked up.
     */
    Checkable checkable;

    @Override
    public boolean isChecked() {
    	if (checkable != null) {
    		return checkable.isChecked();
    	}
    	return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are searched in order and the loop stops at the first match, so later Checkable
        // children get no forwarded calls.
        for (int i = 0; i < getChildCount(); i++) {
        	final View child = getChildAt(i);
        	if (child instanceof Checkable) {
        		checkable = (Checkable)child;
            	break;
        	}
        }
    }

    @Override
    public void setChecked(boolean checked) {
    	if (checkable != null) {
    		checkable.setChecked(checked);
    	}
    }

    @Override
    public void toggle() {
    	if (checkable != null) {
    		checkable.toggle();
    	}
    }

}
