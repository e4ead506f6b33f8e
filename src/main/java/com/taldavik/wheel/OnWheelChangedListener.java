package com.taldavik.wheel;

public interface OnWheelChangedListener {
    /**
     * @param oldValue the item before the change
     * @param newValue the item after it
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
