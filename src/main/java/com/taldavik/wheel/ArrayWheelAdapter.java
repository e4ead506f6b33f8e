package com.taldavik.wheel;

/**
 * The items of an array, each shown by its toString.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        T item = items[index];
        return item == null ? "" : item.toString();
    }
}
