package com.ralderia.home.items;

import android.view.View;

/** Finds a view of a row by id. */
public class ViewFinder {
    public static View find(View view, int id) {
        return view.findViewById(id);
    }
}
