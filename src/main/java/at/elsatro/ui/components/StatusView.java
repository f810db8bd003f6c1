/*
 * Inflates a spinner and a text line into this layout; setProgressMessage shows the spinner and
 * setErrorMessage hides it, and both replace the text.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.elsatro.R;

import app.ui.ViewUtils;

public class StatusView extends RelativeLayout {

    protected TextView messageView;
	protected ProgressBar progressBar;

    public StatusView(Context context) {
		super(context);
		inflateView();
	}

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView();
    }

    protected void inflateView() {
        // With this view as the root, the layout is attached to it and the view returned is this
        // layout itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.status_view, this);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // MULTIPLY with this translucent constant tints the spinner's indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0x73888888, PorterDuff.Mode.MULTIPLY);
        messageView = (TextView)view.findViewById(R.id.status_text_view);
        Typeface face = ViewUtils.getTypeface(at.elsatro.utils.Typeface.SourceSansProRegular);
		// The typeface helper may return null, in which case the layout's default font stays.
		if (face != null) {
			messageView.setTypeface(face);
		}
		// Fills the parent both ways unless the parent later sets its own params, for example when
		// the view is inflated from XML.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
    }

    public void setErrorMessage(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);
    }

    public void setProgressMessage(String message) {
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
}
