/*
 * Adapts localized items for a Spinner: the collapsed spinner shows "label: item", while the open
 * dropdown shows each item alone. Instances come only through create, which resolves the label
 * from a string resource.
 */
package spinner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.elsatro.ELSATROApplication;
import at.elsatro.model.LocalizedItem;

import java.util.List;

/**
 * Spinner items shown by their localized string; the closed spinner puts the label before the
 * chosen item.
 */
public class EnumSpinnerAdapter extends ArrayAdapter<LocalizedItem> {

    private final String label;

    private EnumSpinnerAdapter(String label, List<LocalizedItem> items) {
        super(ELSATROApplication.context, android.R.layout.simple_spinner_item, items);
        // ArrayAdapter would otherwise reuse the collapsed item layout for dropdown rows too.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.label = label;
    }

    /**
     * The label is resolved once here, so it stays in the language that was active when the
     * adapter was created.
     */
    public static EnumSpinnerAdapter create(int labelResId, List<LocalizedItem> items) {
        return new EnumSpinnerAdapter(ELSATROApplication.context.getString(labelResId), items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The cast holds because simple_spinner_item is a single TextView; for example, label
        // "Sort" and item "Price" show as "Sort: Price".
        view.setText(label + ": " + getItem(position).getLocalizedString());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // Dropdown rows leave out the label so the open list shows only the choices.
        view.setText(getItem(position).getLocalizedString());
        return view;
    }
}
