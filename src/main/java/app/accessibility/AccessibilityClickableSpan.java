package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Forwards a click to the handler as its action actionId; the span id travels in the bundle under
 * a fixed key.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat handler;
    private final int actionId;

    public AccessibilityClickableSpan(int spanId, AccessibilityNodeInfoCompat handler, int actionId) {
        this.spanId = spanId;
        this.handler = handler;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        handler.performAction(actionId, args);
    }
}
