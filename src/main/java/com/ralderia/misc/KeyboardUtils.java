/*
 * Hides the soft keyboard that is showing for a given EditText.
 */
package com.ralderia.misc;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
	public static void hideSoftInput(EditText v, Context mActivity) {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token ties the request to the window of v. Flag 0 adds no extra hide
		// conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
