package com.ralderia.view.propertybar.listener;

/** Changes of the properties a tool shows in the property bar, by value type. */
public interface PropertyChangeListener {
    void onIntValueChanged(long property, int value);

    void onFloatValueChanged(long property, float value);

    void onStringValueChanged(long property, String value);
}
