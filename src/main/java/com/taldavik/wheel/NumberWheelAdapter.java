package com.taldavik.wheel;

import java.util.Locale;

/**
 * The numbers from min to max, both included, each shown with the given format.
 */
public class NumberWheelAdapter implements WheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumberWheelAdapter(int min, int max) {
        this(min, max, "%d");
    }

    public NumberWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, max - min + 1);
    }

    @Override
    public String getItem(int index) {
        return String.format(Locale.ENGLISH, format, min + index);
    }
}
