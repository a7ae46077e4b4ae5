package com.ralderia.view.propertybar.listener;

import com.ralderia.view.propertybar.PropertyBar;

/** A menu item of the property bar was clicked. */
public interface PropertyBarListener extends PropertyBar.PropertyBarListener {
}
