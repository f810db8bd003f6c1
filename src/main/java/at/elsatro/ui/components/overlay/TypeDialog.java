/*
 * Dropdown dialog that lists search types from a string array; the Type enum ties each list
 * position to an estate type and a legal form. A click turns its position into a Type through
 * fromValue. The Type goes to the listener only when it differs from the current selection, and
 * the dialog then hides. List rows, enum values and the string array must line up by index, since
 * positions, values and toString all use the same index.
 */
package at.elsatro.ui.components.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;

import java.util.HashMap;

/**
 * A simple list dialog that asks the user to choose a search type
 */
public class TypeDialog extends Dialog {

    ListView listView;
    OnTypeSelectedListener typeListener;
    /**
     * Matches row 0, which the constructor marks as checked.
     */
    Type selectedType = Type.RENT_FLAT;

    public TypeDialog(Context context) {
        super(context);

        listView = (ListView) findViewById(R.id.listview_dialog);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The same string array that Type.toString reads, so row i shows the label of the Type
        // with value i.
        listView.setAdapter(new TypeAdapter(context, R.layout.dialog_type_listchild, R.id.dialog_list_textView, context.getResources().getStringArray(R.array.quick_search_type_array)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (typeListener != null) {
                    Type type = Type.fromValue(position);
                    // Choosing the current type again fires nothing; with no listener set,
                    // selectedType is not updated either.
                    if (type != selectedType) {
                        selectedType = Type.fromValue(position);
                        typeListener.onTypeSelected(selectedType);
                    }
                }
                hide();
            }
        });

        // Checks row 0 to match the initial RENT_FLAT selection.
        listView.setItemChecked(0, true);
    }

    @Override
    protected View getContentView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.dialog_quick_type, this, false);
    }

    @Override
    protected Integer getIndicatorColor() {
        return getResources().getColor(R.color.dialog_background);
    }

    public OnTypeSelectedListener getOnTypeSelectedListener() {
        return typeListener;
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.typeListener = listener;
    }

    public enum Type {
        RENT_FLAT(0, EstateType.Wohnung, LegalForm.Miete),
        BUY_FLAT(1, EstateType.Wohnung, LegalForm.Kauf),
        RENT_HOUSE(2, EstateType.Haus, LegalForm.Miete),
        BUY_HOUSE(3, EstateType.Haus, LegalForm.Kauf),
        BUY_LAND(4, EstateType.Grundstueck, LegalForm.Kauf);

        /**
         * Read once when the enum class initializes, so ELSATROApplication.context must be set
         * before Type is first used.
         */
        static String[] type_array = ELSATROApplication.context.getResources().getStringArray(R.array.quick_search_type_array);
        /**
         * Has no initializer on purpose: register fills the map from the enum constructors, which
         * run before static field initializers, so an initializer here would replace the filled
         * map.
         */
        static HashMap<Integer, Type> map;
        /**
         * Position in the list and index into type_array.
         */
        int value;
        EstateType estateType;
        LegalForm legalForm;

        Type(int value, EstateType estateType, LegalForm legalForm) {
            this.value = value;
            this.estateType = estateType;
            this.legalForm = legalForm;
            // Enum constructors cannot read static fields directly, but they may call a method
            // that does.
            register();
        }

        /**
         * Maps the four pairs of Haus or Wohnung with Kauf or Miete; any other pair, including
         * Grundstueck, returns null, so BUY_LAND is never returned.
         */
        public static Type fromProperties(EstateType estateType, LegalForm legalForm) {
            if (estateType == EstateType.Haus) {
                if (legalForm == LegalForm.Kauf)
                    return BUY_HOUSE;
                else if (legalForm == LegalForm.Miete)
                    return RENT_HOUSE;
            } else if (estateType == EstateType.Wohnung) {
                if (legalForm == LegalForm.Kauf)
                    return BUY_FLAT;
                else if (legalForm == LegalForm.Miete)
                    return RENT_FLAT;
            }
            return null;
        }

        public static Type fromValue(int value) {
            // Values outside 0 to 4 give null.
            return map.get(value);
        }

        private void register() {
            if (map == null) {
                map = new HashMap<>();
            }
            map.put(value, this);
        }

        public EstateType getEstateType() {
            return estateType;
        }

        public LegalForm getLegalForm() {
            return legalForm;
        }

        @Override
        public String toString() {
            // Falls back to an empty string when the array is too short; with three labels,
            // BUY_HOUSE (value 3) gives an empty string.
            if (value < type_array.length)
                return type_array[value];
            else
                return "";
        }

        public int value() {
            return value;
        }
    }

    public interface OnTypeSelectedListener {
        void onTypeSelected(Type type);
    }

    /**
     * Plain ArrayAdapter that puts each label into dialog_list_textView in the
     * dialog_type_listchild row layout.
     */
    private class TypeAdapter extends ArrayAdapter<String> {
        public TypeAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
    }
}
