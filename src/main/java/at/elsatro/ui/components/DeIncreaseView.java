/*
 * Shows a numeric value between minus and plus buttons, each of which steps the value once on
 * press and repeatedly while held. The current Stepper chooses the step size, updateText renders
 * the value with optional prefix and unit or the title when the value is unset, and every button
 * step reports the new value to the listener. Setting the value in code also updates the text but
 * does not notify the listener.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.elsatro.R;

import styles.StyleAttrs;
import app.ui.ViewUtils;

public class DeIncreaseView  extends RelativeLayout {
	ImageView decrementButton;
	ImageView incrementButton;
	TextView valueText;

	int fontSize;
	/**
	 * -1 means unset; any value of 0 or below is shown as the title.
	 */
	int value = -1;
	String unit;
	String prefix;
	String title;

	Stepper stepper = new DefaultStepper();

	public ValueListener getListener() {
		return listener;
	}

	public void setListener(ValueListener listener) {
		this.listener = listener;
	}

	ValueListener listener;

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		// Example: setValue(-7) stores -1 and shows the title.
		this.value = value < 0 ? -1 : value;
		updateText();
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setTextColor(int color) {
		valueText.setTextColor(color);
	}

	/**
	 * Only the displayed text changes; the title field keeps its value, so the next updateText
	 * with no positive value shows the stored title again.
	 */
	public void setTitle(String title) {
		valueText.setText(title);
	}

	public DeIncreaseView(Context context) {

		super(context);
		initViews();
	}

	public DeIncreaseView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initViews();
		readAttributes(context, attrs);
	}

	public DeIncreaseView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		initViews();
		readAttributes(context, attrs);
	}

	private void initViews() {

		valueText = new TextView(this.getContext());
		LayoutParams layoutParams = new LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		valueText.setLayoutParams(layoutParams);

		decrementButton = new ImageView(getContext());
		layoutParams = new LayoutParams((int) ViewUtils.dpToPx(70), (int) ViewUtils.dpToPx(70));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		decrementButton.setLayoutParams(layoutParams);
		decrementButton.setScaleType(ImageView.ScaleType.CENTER);
		decrementButton.setImageResource(R.drawable.minus_icon_white);

		incrementButton = new ImageView(getContext());
		layoutParams = new LayoutParams((int) ViewUtils.dpToPx(70), (int) ViewUtils.dpToPx(70));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		incrementButton.setLayoutParams(layoutParams);
		incrementButton.setImageResource(R.drawable.plus_icon_white);
		incrementButton.setScaleType(ImageView.ScaleType.CENTER);

		incrementButton.setOnTouchListener(new RepeatTouchListener(new RepeatTouchListener.RepeatAction() {
			@Override
			public void onRepeat() {
				increase();
			}
		}));
		decrementButton.setOnTouchListener(new RepeatTouchListener(new RepeatTouchListener.RepeatAction() {
			@Override
			public void onRepeat() {
				decrease();
			}
		}));

		addView(decrementButton);
		addView(incrementButton);
		addView(valueText);

	}

	private void readAttributes(Context context, AttributeSet attrs) {

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.DE_INCREASE_VIEW, 0, 0);

		int textColor = Color.BLACK;

		// Indices into the DeIncreaseView styleable attributes
		try {
			// These indices follow the order of the DeIncreaseView styleable attributes; title,
			// unit and prefix are null when unset.
			this.title = a.getString(3);
			textColor = a.getColor(2, Color.BLACK);
			this.unit = a.getString(4);
			this.prefix = a.getString(1);
			this.fontSize = a.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.text_large));
		} finally {
			a.recycle();
		}
		// A missing or empty title falls back to the unlimited string, so an unset value still
		// shows text.
		if (this.title == null || this.title.length() <= 0) {
			this.title = getContext().getString(R.string.unlimited);
		}
		updateText();
		setTextColor(textColor);
		setFontSize(fontSize);
	}

	private void updateText() {
		// Example: prefix "ab", value 150, no unit gives "ab 150".
		if (value > 0) {
			valueText.setText((prefix != null ? prefix + " " : "") + value + (unit != null ? " " + unit : ""));
		} else {
			valueText.setText(title);
		}
	}

	public void decrease() {

		int step = stepper.calculateStep(value, true);

		// Example: value 3, step 5 gives -1; value 5 gives 0, which is shown as the title; a
		// further decrease from 0 gives -1.
		if (value < step) value = -1;
		else
			value -= step;

		updateText();

		if (listener != null) {

			listener.onValueChanged(value);
		}

	}

	public void increase() {

		int step = stepper.calculateStep(value, false);

		// Guards the addition: when value plus step would pass Integer.MAX_VALUE the value resets
		// to -1 instead of overflowing. From -1 the value jumps straight to one step.
		if (Integer.MAX_VALUE - step < value) value = -1;
		else if (value == -1) value = step;
			else
				value += step;

		updateText();

		if (listener != null) {

			listener.onValueChanged(value);
		}

	}

	public static class DefaultStepper implements Stepper {

		@Override
		public int calculateStep(int value, boolean subtract) {
			// Steps by one tenth of the value's leading power of ten times its leading digit, at
			// least 5. Example: 350 gives 3 * 10 = 30; 5000 gives 5 * 100 = 500; 12 gives 1,
			// raised to 5; 6 gives 6 * 0 = 0 (the tenth truncates to 0), raised to 5. The subtract
			// flag is ignored here.
			if (value > 5) {
				int highest = (int) Math.log10(value);
				return Math.max(value / (int) Math.pow(10, highest) * (int) Math.pow(10, highest - 1), 5);
			} else
				return 5;
		}
	}

	public Stepper getStepper() {
		return stepper;
	}

	public void setStepper(Stepper stepper) {

		// A null stepper is ignored, so the current one stays.
		if (stepper != null) this.stepper = stepper;
	}

	public interface ValueListener {

		public void onValueChanged(int value);
	}

	public interface Stepper {

		public int calculateStep(int value, boolean subtract);

	}

	/**
	 * Fires the action once on press, again after 1000 ms, then every 400 ms, with each later
	 * repeat 10 ms sooner down to a floor of 100 ms, until the finger lifts or the gesture is
	 * cancelled.
	 */
	public static class RepeatTouchListener implements OnTouchListener {

		Handler handler;
		long delayMillis;
		boolean repeating;

		RepeatAction callback;
		RepeatRunnable activeRepeat;

		public RepeatTouchListener(RepeatAction callback) {

			repeating = false;
			// The Handler is bound to the looper of the thread that builds the listener, so
			// repeats run on that thread.
			handler = new Handler();
			delayMillis = 1000;
			this.callback = callback;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				delayMillis = 1000;
				repeating = false;
				callback.onRepeat();
				// A chain left from an earlier press is stopped before the new one starts, so only
				// one chain runs at a time.
				if (activeRepeat != null) {
					activeRepeat.cancel();
				}
				activeRepeat = new RepeatRunnable();
				handler.postDelayed(activeRepeat, delayMillis);
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Releasing, or a parent taking over the gesture, ends the chain. Cancelling sets a
				// flag; the posted runnable stays queued and stops when it sees the flag.
				activeRepeat.cancel();
			}

			// Consuming every event keeps the up and cancel events coming to this listener.
			return true;
		}

		/**
		 * The flag is only checked at the start of run, so cancelling stops the next repost, not
		 * an action already running.
		 */
		private abstract class CancelableRunnable implements Runnable {

			boolean cancelled;

			CancelableRunnable() {

				cancelled = false;
			}

			public void cancel() {

				cancelled = true;
			}

			public boolean isCancelled() {

				return cancelled;
			}

		}

		public interface RepeatAction {

			public void onRepeat();

		}

		private class RepeatRunnable extends CancelableRunnable {

			@Override
			public void run() {

				if (!isCancelled()) {
					if (!repeating) {
						// The first repeat switches to 400 ms. repeating is reset on every press, so
						// each press starts again at 1000 ms.
						repeating = true;
						delayMillis = 400;
					} else {
						// Example: 400, 390, 380 and so on down to 100, where 100 - 10 falls below
						// the floor and the delay stays at 100.
						if (delayMillis - 10 >= 100) delayMillis -= 10;
					}
					callback.onRepeat();
					handler.postDelayed(this, delayMillis);
				}
			}
		}
	}

}
