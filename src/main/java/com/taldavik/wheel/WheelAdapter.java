package com.taldavik.wheel;

/**
 * The items of a WheelView: their count and the text of each.
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);
}
