/*
 * Flattens a list of CategorySection objects into one ListView, each section giving a header row
 * followed by its item rows. getItem and getItemViewType both walk the sections, adding up each
 * section's row count until the position falls inside one. getView uses the type to pick a layout
 * and fill either a header (title and icon) or a HeroItem row. Header rows are disabled, so only
 * item rows respond to clicks.
 */
package com.taldavik.trbuilder.extension.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private ArrayList<CategorySection> sections;

    public CategoryAdapter(Context context, ArrayList<CategorySection> sections) {
        this.sections = sections;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because header rows are disabled through isEnabled.
        return false;
    }

    @Override
    public int getCount() {
        // Counts each section's header plus its items; sections with 2 items and 0 items give 3 +
        // 1 = 4 rows, and a null list gives 0.
        int length = 0;
        if(this.sections != null) {
            for(CategorySection section : this.sections) {
                length += section.getRowCount();
            }
        }
        return length;
    }

    @Override
    public Object getItem(int position) {
        if(this.sections == null || position < 0 || position > getCount()) {
            return null;
        }
        // With the sections above, position 2 gives 2 - 0 < 3, so entry 2 of the first section,
        // its second item. Position 3 passes the first section, then gives 3 - 3 = 0 < 1, the
        // second section's header.
        int total = 0;
        for(CategorySection section : this.sections) {
            int sectionRowCount = section.getRowCount();
            if(position - total < sectionRowCount) {
                return section.getEntry(position - total);
            }
            total += sectionRowCount;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a section header row, 1 an item row
        if(this.sections == null || position < 0 || position > getCount()) {
            return 1;
        }
        int total = 0;
        for(CategorySection section : this.sections) {
            int sectionRowCount = section.getRowCount();
            // A position is a header exactly when it equals the number of rows in all earlier
            // sections; in the 3 + 1 example, positions 0 and 3 are headers.
            if(position - total == 0) {
                return 0;
            }
            total += sectionRowCount;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Each case reuses convertView only for its own type, which holds because getViewTypeCount
        // reports these two types and the list recycles views per type.
        switch(getItemViewType(position)) {
        case 0:
            view = convertView;
            if(view == null) {
                view = inflater.inflate(R.layout.category_listview_item_header, null);
            }

            ((TextView) view.findViewById(R.id.header_text)).setText(
                    ((CategorySection.Header) getItem(position)).title);
            Bitmap headerIcon = AppUtils.loadImage(((CategorySection.Header) getItem(position)).iconFile);
            ((ImageView) view.findViewById(R.id.header_icon)).setImageBitmap(headerIcon);
            break;
        case 1:
            view = convertView;
            if(view == null) {
                view = inflater.inflate(R.layout.item_item, null);
            }

            HeroItem itemMainInfo = (HeroItem) getItem(position);
            ImageView icon_item = (ImageView) view.findViewById(R.id.ImageView_Icon);
            // Item icons are named from the type id, so typeId 12 loads "item12.png".
            String iconFileName = "item" + itemMainInfo.typeId + ".png";
            Bitmap itemIcon = AppUtils.loadImage(iconFileName);
            icon_item.setImageBitmap(itemIcon);

            TextView textName = (TextView) view.findViewById(R.id.TextView_Name);
            textName.setText(itemMainInfo.name);

            TextView textNum = (TextView) view.findViewById(R.id.TextView_Number);
            textNum.setText(String.format(Locale.ENGLISH, "%d", itemMainInfo.amount));
            TextView textAttr = (TextView) view.findViewById(R.id.TextView_Attribute);
            TextView textEquip = (TextView) view.findViewById(R.id.TextView_Equip);
            // Rows with placeId 0 show the equipped label in the equip column. Other rows set it
            // to empty, because a reused convertView may still hold old text.
            if (itemMainInfo.placeId == 0) {
                textEquip.setText(AppManager.getCurrentController().getStrings().equipped);
            }
            else {
                textEquip.setText("");
            }
            // Attribute strings are joined with no separator between them.
            StringBuilder attrs = new StringBuilder();
            for (int i = 0; i < itemMainInfo.attributes.length; i++) {
                attrs.append(itemMainInfo.attributes[i]);
            }
            textAttr.setText(attrs.toString());
            break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, or a recycled view could reach the
        // wrong case.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 0) cannot be selected or clicked.
        return (getItemViewType(position) != 0);
    }

    public void setSections(ArrayList<CategorySection> sections) {
        // Only swaps the list; nothing here tells the list view to redraw.
        this.sections = sections;
    }
}
