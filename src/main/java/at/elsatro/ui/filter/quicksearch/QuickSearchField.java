/*
 * Multi-line input that collects search items as chips placed ahead of a free-text field. Each
 * item is shown by a focusable Label kept in searchItemViews, in the same order as the child
 * views, and the text field is kept as the last child. Enter turns the typed text into a keyword
 * item; delete in an empty field moves focus to the last chip; delete on a focused chip removes
 * it. Callers can add items with addItem, listeners report text changes, entered tags and deleted
 * items, and an optional result dialog is refreshed on each edit.
 */
package at.elsatro.ui.filter.quicksearch;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import at.elsatro.R;
import at.elsatro.ui.components.Label;
import at.elsatro.ui.components.MultiLineLayout;
import at.elsatro.ui.components.overlay.QuickSearchResultDialog;
import at.elsatro.ui.components.typeface.TypeFaceEditText;
import at.elsatro.utils.Typeface;

import app.ui.ViewUtils;

import java.util.ArrayList;

public class QuickSearchField extends MultiLineLayout {

    /**
     * Pairs an item with the label that shows it. The item's text is also the key used to find
     * duplicates.
     */
    private class SearchItemView {
        Label label;
        QuickSearchItem item;

        public SearchItemView(QuickSearchItem item) {
            this.item = item;
            createLabel();
            setText(item.getText());
        }

        private void createLabel() {
            label = new Label(getContext(), Typeface.SourceSansProLight);
            label.setPrimaryColor(getResources().getColor(R.color.search_tag_label_color));
            label.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
            label.setGravity(Gravity.CENTER);
            // Chips can take focus in touch mode, so a tap or a delete from the text field can
            // select a chip before it is removed.
            label.setFocusable(true);
            label.setFocusableInTouchMode(true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxLines(1);
            label.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Fill mode marks the focused chip. The keyboard is forced open so the user
                    // can press delete on the selected chip.
                    label.setFillMode(hasFocus);
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(label, InputMethodManager.SHOW_FORCED);
                    }
                }
            });

            label.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only, so one press deletes one chip.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            getOuter().removeView(label);
                            // The previous chip's index is taken before removal and stays valid
                            // afterwards, because only later entries shift. Deleting the first
                            // chip gives -1, and no chip is focused.
                            int index = getOuter().searchItemViews.indexOf(SearchItemView.this) - 1;
                            getOuter().searchItemViews.remove(SearchItemView.this);
                            if (index >= 0) {
                                SearchItemView prev = searchItemViews.get(index);
                                prev.label.requestFocus();
                            }

                            // The listener runs after the item has left the list, so
                            // getSelectedSearchItems no longer includes it.
                            if (onItemDeletedListener != null) {
                                onItemDeletedListener.onItemDeleted(item);
                            }

                            return true;
                        }
                    }
                    return false;
                }
            });

            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    label.requestFocus();
                }
            });
        }

        public String getText() {
            return item.getText();
        }

        /**
         * Updates both the label and the item, so findItemView, which compares item text, matches
         * what is shown.
         */
        public void setText(String text) {
            label.setText(text);
            item.setText(text);
        }

        final QuickSearchField getOuter() {
            return QuickSearchField.this;
        }
    }

    /**
     * Instance fields are set after the super constructor returns but before initView runs, so
     * chips created later can use this value.
     */
    private final int labelPadding = getResources().getDimensionPixelSize(R.dimen.label_padding);
    EditText searchField;
    /**
     * Chip views in display order; every selection getter reads from this list.
     */
    ArrayList<SearchItemView> searchItemViews = new ArrayList<>();
    QuickSearchResultDialog resultDialog;
    OnTagEnteredListener onTagEnteredListener = null;
    OnSearchTextChangedListener searchTextListener;
    OnItemDeletedListener onItemDeletedListener = null;

    public QuickSearchField(Context context) {
        super(context);
        initView();
    }

    public QuickSearchField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public QuickSearchField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private SearchItemView getLastItemView() {
        if (searchItemViews.size() == 0) return null;

        return searchItemViews.get(searchItemViews.size() - 1);
    }

    /**
     * Adds a chip when no chip has the same text and returns true; otherwise removes the existing
     * chip and returns false. In both cases the search field is moved back behind the chips. The
     * placeholder hint is cleared on an add and is not restored on a removal.
     */
    private boolean toggleItem(QuickSearchItem item) {
        boolean added = true;
        SearchItemView view = findItemView(item.getText());
        if (view == null) {
            searchField.setHint(null);
            view = new SearchItemView(item);
            searchItemViews.add(view);
            addView(view.label);
            added = true;
        } else {
            removeView(view.label);
            searchItemViews.remove(view);
            added = false;
        }
        reattachSearchField();
        requestLayout();

        return added;
    }

    private SearchItemView findItemView(String text) {
        for (SearchItemView view : searchItemViews) {
            // The match is exact and case-sensitive, and the item type is ignored, so a keyword
            // and a municipality with the same name count as one chip.
            if (view.getText().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Collects ids in chip order for one type. Only the district, municipality and subcountry
     * getters call this; keywords carry no real id.
     */
    private ArrayList<Integer> getIdsOfType (QuickSearchItem.SearchItemType type) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (QuickSearchItem item : getSelectedSearchItems()) {
            if (item.getType() == type) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    private void submitSearchText() {
        // The text is trimmed first, so typing only spaces submits nothing and leaves the field
        // unchanged.
        String text = searchField.getText().toString().trim();
        if (isValidText(text)) {
            if (onTagEnteredListener != null) {
                onTagEnteredListener.onTagEntered(text);
            }

            // Clearing the field fires the text watcher, which reports the empty text and
            // refreshes the dialog.
            searchField.setText("");
            // An existing chip with the same text is moved to the end rather than duplicated.
            addItem(new QuickSearchItem(text));
        }
    }

    private void hideResultDialog() {
        if (resultDialog != null) {
            resultDialog.hide();
        }
    }

    private void initView() {
        initSearchField();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the layout's empty area passes focus on to the text field.
                if (v == QuickSearchField.this) {
                    searchField.requestFocus();
                }
            }
        });
    }

    private void initSearchField() {
        searchField = new TypeFaceEditText(getContext(), Typeface.SourceSansProLight);
        searchField.setSingleLine(true);
        searchField.setMinWidth((int)ViewUtils.dpToPx(50));
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tag_search_field_text_size));
        searchField.setHint(R.string.tag_search_placeholder);
        // Stops the keyboard from switching to a full-screen extracted editor.
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Delete in an empty field only selects the last chip; a second delete,
                    // handled by that chip, removes it.
                    if (searchField.getText().length() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        SearchItemView view = getLastItemView();
                        if (view != null) {
                            view.label.requestFocus();
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // After submitting, the field's current text is reported: empty if a chip
                        // was made, unchanged if the text was blank.
                        submitSearchText();
                        notifyTextChanged();
                    }

                }
                // Returning false lets the edit text still handle every key itself.
                return false;
            }
        });

        searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SearchItemView sv = getLastItemView();
                    if (sv != null) {
                        sv.label.setFillMode(false);
                    }
                } else {
                    // When focus moves to a chip, that chip's own focus listener forces the
                    // keyboard open again.
                    hideResultDialog();
                    ViewUtils.hideKeyboard(v);
                }
            }
        });

        searchField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultDialog != null) {
                    // Tapping the field refreshes the results even when the text has not changed,
                    // since only a text change would trigger it otherwise.
                    resultDialog.updateResults();
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the ones made from code by clearSearchText and
                // submitSearchText.
                notifyTextChanged();
                refreshResultDialog();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // At this point the field becomes the only child; chips added later are placed before it
        // by reattachSearchField.
        reattachSearchField();
    }

    private boolean isValidText(String text) {
        return text != null && text.length() > 0;
    }

    private void notifyTextChanged() {
        if (searchTextListener != null) {
            searchTextListener.onSearchTextChanged(searchField.getText().toString());
        }
    }

    private void refreshResultDialog() {
        if (resultDialog != null) {
            resultDialog.updateResults();
        }
    }


    // keeps the search field as the last child, behind the item labels
    private void reattachSearchField() {
        // Removing the view first avoids adding a view that already has a parent, which the
        // framework rejects.
        removeView(searchField);
        addView(searchField);
    }

    /**
     * Returns the number of selected search items
     */
    public int getNumberOfSelectedItems() {
        return searchItemViews.size();
    }

    public OnSearchTextChangedListener getOnSearchTextChangedListener() {
        return searchTextListener;
    }

    public ArrayList<Integer> getSelectedDistrictIds() {
        return getIdsOfType(QuickSearchItem.SearchItemType.DISTRICT);
    }

    /**
     * Keywords are returned by their text, since they carry no id.
     */
    public ArrayList<String> getSelectedKeywords() {
        ArrayList<String> tags = new ArrayList<>();
        for (QuickSearchItem item : getSelectedSearchItems()) {
            if (item.getType() == QuickSearchItem.SearchItemType.KEYWORD) {
                tags.add(item.getText());
            }
        }
        return tags;
    }

    public ArrayList<Integer> getSelectedMunicipalityIds() {
        return getIdsOfType(QuickSearchItem.SearchItemType.MUNICIPALITY);
    }

    /**
     * Returns a new list on each call, so changing it leaves the chips unchanged; the item objects
     * inside are shared.
     */
    public ArrayList<QuickSearchItem> getSelectedSearchItems() {
        ArrayList<QuickSearchItem> items = new ArrayList<>();
        for (SearchItemView view : searchItemViews) {
            items.add(view.item);
        }
        return items;
    }

    public ArrayList<Integer> getSelectedSubCountryIds() {
        return getIdsOfType(QuickSearchItem.SearchItemType.SUBCOUNTRY);
    }

    public void addItem(QuickSearchItem item) {
        // If a chip with the same text exists, the first toggle removes it and the second adds a
        // chip for the new item at the end. Either way, exactly one chip for that text remains,
        // backed by the item passed in.
        if (!toggleItem(item)) {
            toggleItem(item);
        }
        // Focus then returns to the text field, which clears the last chip's fill mode.
        searchField.requestFocus();
    }

    public void clearSearchText() {
        // Goes through the text watcher, so the listeners and the dialog see the empty text.
        searchField.setText("");
    }

    public void submitPendingText() {
        // Unlike Enter, this sends no text-change notification of its own. When the text is valid,
        // the clear inside submitSearchText still fires the watcher.
        if (searchField.getText().length() > 0) {
            submitSearchText();
        }
    }

    public void setOnItemDeletedListener(OnItemDeletedListener onItemDeletedListener) {
        this.onItemDeletedListener = onItemDeletedListener;
    }

    public void setOnSearchTextChangedListener(OnSearchTextChangedListener searchTextListener) {
        this.searchTextListener = searchTextListener;
    }

    public void setOnTagEnteredListener(OnTagEnteredListener onTagEnteredListener) {
        this.onTagEnteredListener = onTagEnteredListener;
    }

    /**
     * Only stored here. The field calls updateResults on edits and taps and hide on focus loss,
     * and never shows the dialog.
     */
    public void setResultDialog(QuickSearchResultDialog dialog) {
        resultDialog = dialog;
    }

    public interface OnItemDeletedListener {
        void onItemDeleted(QuickSearchItem item);
    }

    public interface OnSearchTextChangedListener {
        void onSearchTextChanged(String newText);
    }

    public interface OnTagEnteredListener {
        void onTagEntered(String text);
    }
}
