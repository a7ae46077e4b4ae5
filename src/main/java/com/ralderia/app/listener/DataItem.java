package com.ralderia.app.listener;

/** An item handed with an ItemListener event. */
public class DataItem {
}
