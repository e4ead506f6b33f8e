/*
 * Groups HeroItem rows under one header for CategoryAdapter as a flat run of rows, where row 0 is
 * the header and row n is item n - 1.
 */
package com.taldavik.trbuilder.extension.adapter;

import com.taldavik.trbuilder.data.Category;
import com.taldavik.trbuilder.data.HeroItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategorySection {
    public class Header {
        public String title;
        public String iconFile;
    }

    private Header header = new Header();
    private List<HeroItem> items = new ArrayList<HeroItem>();

    public CategorySection(int categoryId, Category category) {
        this.header.title = category.text;
        // The icon number is one past the id, so categoryId 0 uses "category_1.png".
        this.header.iconFile = String.format(Locale.ENGLISH, "category_%d.png", categoryId + 1);
    }

    public void addItem(HeroItem item) {
        this.items.add(item);
    }

    public Object getEntry(int position) {
        if(position == 0) {
            return this.header;
        }
        return this.items.get(position - 1);
    }

    public int getRowCount() {
        // Counts the header, so a section with no items still has one row.
        return this.items.size() + 1;
    }
}
