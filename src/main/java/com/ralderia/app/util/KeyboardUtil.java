/*
 * Shows and hides the soft keyboard for a view, and detects it by comparing the reader content
 * view's visible window frame with its root view height. addKeyboardListener stores its layout
 * listener as a view tag under the keyboard_util id, so removeKeyboardListener can find it on the
 * same view and detach it. Below JELLY_BEAN the tag is never set, so such a listener cannot be
 * removed this way.
 */
package com.ralderia.app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.config.ServerConfig;

public class KeyboardUtil {

	public interface KeyboardListener {
		void onKeyboardShown(int keyboardHeight);

		void onKeyboardHidden();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void removeKeyboardListener(View view) {
		// Detaches only when the tag holds a layout listener, then clears the tag so that a second
		// call does nothing.
		if (view.getTag(AppResource.getResourceId(AppResource.R2.id,
				"keyboard_util", R.id.keyboard_util)) != null
				&& view.getTag(AppResource.getResourceId(AppResource.R2.id,
						"keyboard_util", R.id.keyboard_util)) instanceof ViewTreeObserver.OnGlobalLayoutListener) {
			if (ServerConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver()
						.removeOnGlobalLayoutListener(
								(OnGlobalLayoutListener) view
										.getTag(AppResource.getResourceId(
												AppResource.R2.id,
												"keyboard_util",
												R.id.keyboard_util)));
				view.setTag(AppResource.getResourceId(AppResource.R2.id,
						"keyboard_util", R.id.keyboard_util), null);
			}
		}
	}

	public static void showSoftKeyboard(final View view) {
		if (view != null) {
			view.requestFocus();
			// Posting runs showSoftInput later on the view's message queue, after the focus
			// request.
			view.post(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager) view.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
				}
			});
		}
	}

	public static void hideSoftKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides by the view's window token, so any view attached to the same window can close
			// the keyboard.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	// Treats a visible-frame shrink of more than a fifth of the root height as the soft keyboard.
	public static void addKeyboardListener(final View view,
			final KeyboardListener listener) {
		// One-element arrays let the anonymous listener keep the previous and current gap between
		// root height and visible frame across calls. Measurements always come from the reader
		// content view; view only hosts the listener. Example: with a root of 2000 and a frame of
		// 1200, the gap is 800, above 2000/5 = 400. After 300 ms the gap is measured again, and
		// onKeyboardShown(800) runs if it still exceeds 400. A later gap of exactly 0 after 800
		// fires onKeyboardHidden.
		final int[] lastHeight = new int[1];
		final int[] currentHeight = new int[1];
		lastHeight[0] = 0;
		OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				AppContext.getInstance().getReaderManager().getReaderView().getContentView()
						.getWindowVisibleDisplayFrame(r);
				int screenHeight = AppContext.getInstance().getReaderManager()
						.getReaderView().getContentView().getRootView().getHeight();
				int h = r.bottom - r.top;
				currentHeight[0] = screenHeight - h;
				if (lastHeight[0] != currentHeight[0]) {
					if (lastHeight[0] > AppContext.getInstance().getReaderManager()
							.getReaderView().getContentView().getRootView()
							.getHeight() / 5D && currentHeight[0] == 0) {
						listener.onKeyboardHidden();
					}
					lastHeight[0] = currentHeight[0];
					if (currentHeight[0] > AppContext.getInstance().getReaderManager()
							.getReaderView().getContentView().getRootView()
							.getHeight() / 5D) {
						// The delayed recheck drops a gap that closes within 300 ms.
						AppContext.getInstance().getUiHandlers().getHandler()
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										Rect r = new Rect();
										AppContext
												.getInstance()
												.getReaderManager()
												.getReaderView()
												.getContentView()
												.getWindowVisibleDisplayFrame(r);
										int screenHeight = AppContext
												.getInstance().getReaderManager()
												.getReaderView().getContentView()
												.getRootView().getHeight();
										int h = r.bottom - r.top;
										int height = screenHeight - h;
										if (height > AppContext.getInstance()
												.getReaderManager().getReaderView()
												.getContentView().getRootView()
												.getHeight() / 5D) {
											listener.onKeyboardShown(height);
										}
									}
								}, 300);
					}
				}
			}
		};
		if (ServerConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setTag(
					AppResource.getResourceId(AppResource.R2.id,
							"keyboard_util", R.id.keyboard_util),
					globalLayoutListener);
		}

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				globalLayoutListener);
	}
}
