/*
 * A floating menu built on BaseFloatingLayout that inflates its content into itself and routes
 * user input to a single MenuListener. Two labels report edit and save clicks, and two
 * DeIncreaseView controls report new price and size values; each callback is skipped while no
 * listener is set. The controls use PriceStepper and SizeStepper, which choose a step size from
 * bands of the current value. Getters and setters pass straight through to the controls, and every
 * constructor calls initViews after the superclass so the child views exist once construction
 * ends.
 */
package at.elsatro.ui.components.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import at.elsatro.R;
import at.elsatro.ui.components.DeIncreaseView;
import at.elsatro.ui.components.Label;
import at.elsatro.utils.Typeface;

import app.ui.ViewUtils;

public class QuickFilterFloatingMenu extends BaseFloatingLayout {

    /**
     * Receives all menu events; set it with setMenuListener.
     */
    public interface MenuListener {
        void onPriceChanged(int newValue);
        void onSizeChanged(int newValue);
        void onEditClicked();
        void onSaveClicked();
    }

    private MenuListener menuListener;
    private Label editButton;
    private Label saveButton;
    private DeIncreaseView priceView;
    private DeIncreaseView sizeView;

    /**
     * Each nested check moves up a band only if the value is at least the threshold, except that
     * decreasing from exactly the threshold stays in the lower band. Bands: below 300 gives 10,
     * then 25 from 300, 50 from 500, 100 from 1000, 500 from 2000, 1000 from 5000, 5000 from
     * 10000, 10000 from 100000, 25000 from 250000, 50000 from 500000, and 100000 from 1000000.
     * Example: 300 upward returns 25, but 300 downward returns 10.
     */
    public static class PriceStepper implements DeIncreaseView.Stepper {

        @Override public int calculateStep(int currentValue, boolean decrease) {
            if (currentValue >= 300 && !(decrease && currentValue <= 300)) {
                if (currentValue >= 500 && !(decrease && currentValue <= 500)) {
                    if (currentValue >= 1000 && !(decrease && currentValue <= 1000)) {
                        if (currentValue >= 2000 && !(decrease && currentValue <= 2000)) {
                            // At 5000, an increase returns 1000 and a decrease returns 500.
                            if (currentValue >= 5000 && !(decrease && currentValue <= 5000)) {
                                if (currentValue >= 10000 && !(decrease && currentValue <= 10000)) {
                                    if (currentValue >= 100000 && !(decrease && currentValue <= 100000)) {
                                        if (currentValue >= 250000 && !(decrease && currentValue <= 250000)) {
                                            if (currentValue >= 500000 && !(decrease && currentValue <= 500000)) {
                                                // Top band: 1000000 upward returns 100000, while
                                                // 1000000 downward returns 50000.
                                                if (currentValue >= 1000000 && !(decrease && currentValue <= 1000000)) {
                                                    return 100000;
                                                }
                                                return 50000;
                                            }
                                            return 25000;
                                        }
                                        return 10000;
                                    }
                                    return 5000;
                                }
                                return 1000;
                            }
                            return 500;
                        }
                        return 100;
                    }
                    return 50;
                }
                return 25;
            }
            // Every value below 300 gets this step, including zero and negative values.
            return 10;
        }
    }

    /**
     * The same band rule as PriceStepper, with steps of 5 below 100, then 10 from 100, 25 from
     * 200, 50 from 500, 100 from 1000, and 500 from 2000. Example: 200 upward returns 25, but 200
     * downward returns 10.
     */
    public static class SizeStepper implements DeIncreaseView.Stepper {
        @Override public int calculateStep(int currentValue, boolean decrease) {
            if (currentValue >= 100 && !(decrease && currentValue <= 100)) {
                if (currentValue >= 200 && !(decrease && currentValue <= 200)) {
                    if (currentValue >= 500 && !(decrease && currentValue <= 500)) {
                        if (currentValue >= 1000 && !(decrease && currentValue <= 1000)) {
                            if (currentValue >= 2000 && !(decrease && currentValue <= 2000)) {
                                // From 2000 up the step stays at 500, and 2000 itself only takes
                                // it when increasing.
                                return 500;
                            }
                            return 100;
                        }
                        return 50;
                    }
                    return 25;
                }
                return 10;
            }
            return 5;
        }
    }

    public QuickFilterFloatingMenu(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns this layout, so the lookups below search the
        // inflated children.
        View view = inflater.inflate(R.layout.floating_menu, this, true);
        editButton = (Label) view.findViewById(R.id.floatingMenu_editSearchCriterias);
        saveButton = (Label) view.findViewById(R.id.floatingMenu_saveSearchProfile);

        priceView = (DeIncreaseView) view.findViewById(R.id.deIncrease_price);
        priceView.setStepper(new PriceStepper());
        sizeView = (DeIncreaseView) view.findViewById(R.id.deIncrease_size);
        sizeView.setStepper(new SizeStepper());

        // The listener is read at click time, so it may be set or replaced after construction.
        editButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onEditClicked();
                }
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onSaveClicked();
                }
            }
        });

        // Forwards each new value from the price control unchanged; the price stepper only sets
        // the step size.
        priceView.setListener(new DeIncreaseView.ValueListener() {
            @Override public void onValueChanged(int newValue) {
                if (menuListener != null) {
                    menuListener.onPriceChanged(newValue);
                }
            }
        });

        sizeView.setListener(new DeIncreaseView.ValueListener() {
            @Override public void onValueChanged(int newValue) {
                if (menuListener != null) {
                    menuListener.onSizeChanged(newValue);
                }
            }
        });

        // Applied to the whole inflated tree after wiring, so every text view in the menu uses
        // this typeface.
        ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);
    }

    /**
     * Reads the price control's current value; no separate copy is kept.
     */
    public int getPriceTo() {
        return priceView.getValue();
    }

    public int getSizeFrom() {
        return sizeView.getValue();
    }

    /**
     * GONE also removes the button's space from the layout, unlike INVISIBLE.
     */
    public void setEditButtonHidden(boolean hidden) {
        if (hidden) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    public void setEditButtonText(int stringResId) {
        editButton.setText(stringResId);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * The value is passed to the price control as given; any limits are up to DeIncreaseView.
     */
    public void setPriceTo(int priceTo) {
        this.priceView.setValue(priceTo);
    }

    public void setSaveButtonHidden(boolean hidden) {
        if (hidden) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed to the size control as given, like setPriceTo.
     */
    public void setSizeFrom(int sizeFrom) {
        this.sizeView.setValue(sizeFrom);
    }

    public QuickFilterFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public QuickFilterFloatingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
