/*
 * selectedIndex is the only selection state: the popup's item click, setSelection and setAdapter
 * each write it and then call showSelected to redraw the text, and the data-set observer redraws
 * that text when the adapter's contents change. setAdapter must run before the getters or
 * setSelection, which read the adapter directly.
 */
package com.taldavik.spinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * A drop-down: a TextView showing the selected item's text that opens the adapter's rows in a
 * popup list on a click. A picked row becomes the selection and goes to the listener, with the
 * popup's list carrying the spinner's id as the AdapterView.
 */
public class NiceSpinner extends TextView {
    private SpinnerAdapterBase adapter;
    private int selectedIndex;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private final ListPopupWindow popup;

    /**
     * Registered only on the current adapter; setAdapter moves it, so an old adapter no longer
     * redraws this view.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showSelected();
        }
    };

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Anchored to this view so the list drops below the spinner; being modal, it takes touches
        // while it shows.
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored and shown before the listener runs, so a listener calling
                // getSelectedItemPosition sees the new pick.
                selectedIndex = position;
                showSelected();
                popup.dismiss();
                if (onItemSelectedListener != null)
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no adapter or no rows there is nothing to list, so the click is ignored.
                if (adapter == null || adapter.getCount() == 0)
                    return;
                popup.show();
                // The popup's list exists only after show(), so its id and selection are set
                // afterwards; the id lets parent.getId() in the listener match this spinner's id.
                popup.getListView().setId(getId());
                popup.setSelection(selectedIndex);
            }
        });
    }

    public void setAdapter(SpinnerAdapterBase adapter) {
        // The observer leaves the old adapter first, so only one adapter redraws the text.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        popup.setAdapter(adapter);
        // Each new adapter resets the selection to the first row.
        selectedIndex = 0;
        showSelected();
    }

    /**
     * Shows the texts of a string-array resource.
     */
    public void setDataResource(int arrayResId) {
        final String[] items = getResources().getStringArray(arrayResId);
        setAdapter(new SpinnerAdapterBase() {
            @Override
            public String getItemText(int position) {
                return items[position];
            }

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only its text is reset.
                TextView view = (TextView) convertView;
                if (view == null)
                    view = (TextView) View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
                view.setText(items[position]);
                return view;
            }
        });
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * No range check here: a position at or past the count shows empty text.
     */
    public void setSelection(int position) {
        selectedIndex = position;
        showSelected();
    }

    public int getSelectedItemPosition() {
        return selectedIndex;
    }

    public Object getSelectedItem() {
        return adapter.getItem(selectedIndex);
    }

    public long getSelectedItemId() {
        return adapter.getItemId(selectedIndex);
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void showSelected() {
        // An index at or past the count shows an empty string, for example index 3 with 3 items.
        setText(adapter.getCount() > selectedIndex ? adapter.getItemText(selectedIndex) : "");
    }
}
