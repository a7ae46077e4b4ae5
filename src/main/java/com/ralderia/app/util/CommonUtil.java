package com.ralderia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppResult;
import com.ralderia.view.dialog.FormDialog;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * Local-time formatter shared by formatTime, formatTimeDate and compareTimeStrings, and handed
     * out by getDateTimeFormat, so a caller that changes it changes all of them.
     */
    private static DateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    //Time accurate to milliseconds
    private static DateFormat dateTimeMillisFormat =new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss:SSS");
    private static DateFormat slashDateTimeFormat = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");    
    /**
     * Same pattern as dateTimeFormat, but every method that uses it sets the UTC zone first, so
     * its text is in UTC.
     */
    private static DateFormat utcDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    
    private static DateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm");
    /**
     * Minute-precision pattern with a literal T between date and time; formatIsoTimeUtc sets UTC
     * on it before each use.
     */
    private static DateFormat utcIsoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm");

    /**
     * Formats epoch milliseconds in the zone held by dateTimeFormat, which is the default zone
     * unless a caller changed it through getDateTimeFormat.
     */
    public static String formatTime(long time) {
    	return dateTimeFormat.format(time);
	}

    public static String formatTimeUtc(long time) {
        // The zone is set on each call because this formatter is shared and getUtcDateTimeFormat
        // hands it out to callers.
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateTimeFormat.format(time);
    }

    public static String formatTimeDate(Date date) {
        return dateTimeFormat.format(date);
    }
    /**
     * Milliseconds follow a colon, not a dot.
     */
    public static String formatTimeMillis(Date date) {
        return dateTimeMillisFormat.format(date);
    }
    public static String formatTimeDateUtc(Date date) {
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return utcDateTimeFormat.format(date);
    }

    public static String formatIsoTimeUtc(Date date) {
        utcIsoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcIsoDateFormat.format(date);
    }

    public static DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * Returns the same shared instance as getDateTimeFormat, so it includes the time fields.
     */
    public static DateFormat getDateFormat() {
        return getDateTimeFormat();
    }

    public static DateFormat getUtcDateTimeFormat() {
        // Callers get the shared instance with UTC set; any change they make also affects
        // formatTimeUtc and compareTimeStringsUtc.
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateTimeFormat;
    }
    
    /**
     * Returns 1 when date1 is at or after date2, 2 when it is earlier, and 0 when an exception
     * occurs; it is not a signed comparison like compareTo.
     */
    public static int compareTimeStrings(String date1, String date2) {
        int ret = 0;
        try {
            Date dt1 = dateTimeFormat.parse(date1);
            Date dt2 = dateTimeFormat.parse(date2);
            // Equal times give 1, not 0.
            if ((dt1.getTime() - dt2.getTime()) >= 0) {
                ret = 1;
            } else ret = 2;
        } catch (Exception exception) {
            // Any exception, such as a parse failure, is logged and leaves ret at 0.
            Log.d("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + exception.getMessage());
        }
        return ret;
    }
    
    /**
     * Same 1, 2 or 0 scheme as compareTimeStrings, but both strings are read as UTC times.
     */
    public static int compareTimeStringsUtc(String date1, String date2) {
        int ret = 0;
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dt1 = utcDateTimeFormat.parse(date1);
            Date dt2 = utcDateTimeFormat.parse(date2);
	           if ((dt1.getTime() - dt2.getTime()) >= 0) {
	                ret = 1;
	            } else ret = 2;
        } catch (Exception exception) {
            Log.d("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01"+exception.getMessage());
        }
    	return ret;
    }
    
    /**
     * Signed result of 1, -1 or 0, where 0 covers both equal dates and either argument being null.
     */
    public static int compareDates(Date date1, Date date2) {
        int ret = 0;
    	if (date1 != null && date2 != null) {
            if (date1.after(date2)) {
            	ret = 1;
            } else if (date1.before(date2)) {
            	ret = -1;
            }
    	}
    	
    	return ret;
    }
	
    //A very simple regular expression for email address validation.
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?");    

    /**
     * matches() requires the whole string to fit the pattern, so leading or trailing spaces make
     * it fail.
     */
    public static boolean isValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Time of the last accepted click, shared by every debounce helper in this class.
     */
    private static long lastClickTime;
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // A click within 500 ms returns true without updating lastClickTime, so clicks at 0, 300
        // and 600 ms give false, true, false: 600 is measured from 0, not 300. Math.abs also
        // blocks when the clock moved back by less than 500 ms.
        if (Math.abs(time - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

	/**
	 * Same check and shared timestamp as isFastClick.
	 */
	public static boolean isFastDoubleClick() {
		return isFastClick();
	}

	/** Shows the message in a dialog of the activity, with an OK button. */
	public static void showMessage(Activity activity, String message) {
		new android.app.AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** A tap that comes too soon after the last accepted one is ignored. */
	public static boolean ignoreSingleTap() {
		return isFastClick();
	}

	public static void showSoftInput(View view) {
		showSoftInput2(view);
	}

	/**
	 * Show soft input
	 **/
	public static void showSoftInput2(final View view) {
		if (view != null) {
			// Focus is requested at once, while showing the keyboard is posted to the view's queue
			// so it runs after the pending focus and layout work.
			view.requestFocus();
			view.post(new Runnable() {
				@Override
				public void run() {
					Context context = view.getContext();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				}
			});
		}
	}

	/**
	 * Hide soft keyboard
	 **/
	public static void hideSoftInput(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the window token of the view, so the keyboard is hidden for the window the view
			// is attached to.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
    
    public static void showDocumentDamagedToast(Context context) {
        // Looks the text up by name with the compiled id as fallback, then shows it through the
        // app's shared toast helper.
        String str = AppResource.getStringByName("fm_annot_docu_damaged", R.string.fm_annot_docu_damaged);
        AppContext.getInstance().getToastHelper().show(str, Toast.LENGTH_LONG);
    }

    public static void setRepeatTileBackground(View view) {
        Drawable drawable = view.getBackground();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            // mutate() gives this view its own drawable state, so the tile mode does not spread to
            // other views that share the same bitmap drawable.
            bitmapDrawable.mutate();
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }
 
	/**
	 * Asks before opening url, with the prompt built as prefix string, url, suffix string and a
	 * question mark; OK starts a view intent and dismisses, Cancel only dismisses.
	 */
	public static void showUrlDialog(final Activity activity, final String url) {
		final FormDialog dialog = new FormDialog(activity);
		dialog.getInputView().setVisibility(View.GONE);
		dialog.setTitle(AppResource.getResourceId(AppResource.R2.string,
				"rv_url_dialog_title", R.string.rv_url_dialog_title));
		dialog.getPromptView().setText(
				activity.getResources().getString(
						AppResource.getResourceId(AppResource.R2.string,
								"rv_urldialog_title", R.string.rv_urldialog_title))
						+ url
						+ activity.getResources().getString(
								AppResource.getResourceId(AppResource.R2.string,
										"rv_urldialog_title_ko",
										R.string.rv_urldialog_title_ko)) + "?");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = null;
				if (url != null
						&& (url.toLowerCase().startsWith("http://") || url
								.toLowerCase().startsWith("https://"))) {
					uri = Uri.parse(url);
				} else {
					uri = Uri.parse("http://" + url);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
    
	public static void openUrl(Activity activity, String url) {
		Uri uri = null;
		if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			uri = Uri.parse(url);
		} else {
			uri = Uri.parse("http://" + url);
		}
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}

	}

	/** Without an activity the browser starts as a new task. */
	public static void openUrl(Context context, String url) {
		// An activity goes through the other overload, so no new-task flag is added.
		if (context instanceof Activity) {
			openUrl((Activity) context, url);
			return;
		}
		Uri uri = url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) ? Uri.parse(url) : Uri.parse("http://" + url);
		// A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * An empty address, or a call within 500 ms of the last accepted click, does nothing; a bare
	 * address gets mailto: put in front, while one already starting with mailto: is used as is.
	 */
	public static void sendEmail(Activity activity, String address) {
		if (isEmpty(address))
			return;
		if (isFastClick()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		if (address != null && address.startsWith("mailto:")) {
			intent.setData(Uri.parse(address));
		} else {
			intent.setData(Uri.parse("mailto:" + address));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Shows a chooser with an empty title over the apps that accept the SENDTO intent.
		activity.startActivity(Intent.createChooser(intent, ""));
	}

    /**
     * True when mobile, Wi-Fi or WiMAX reports connected; other network types are not checked, and
     * each type's info is fetched twice, once for the null check.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        boolean wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        boolean wimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
        return mobile || wifi || wimax;
    }

	public static boolean isEmpty(CharSequence str) {
		// Null and zero length count as empty; whitespace-only text does not.
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}
	
	public static boolean isNotEmpty(CharSequence str) {
		return !isEmpty(str);
	}

	/**
	 * Two nulls are equal and one null is not; otherwise str1.equals decides, so a String and a
	 * StringBuilder with the same text compare unequal.
	 */
	public static boolean isEqual(CharSequence str1, CharSequence str2) {
		boolean is_equal = false;
		if (str1 == null && str2 == null)
			is_equal = true;
		else if (str1 != null && str2 != null)
			is_equal = str1.equals(str2);
		else
			is_equal = false;

		return is_equal;
	}

	/**
	 * Shows a prompt whose buttons follow the flag bits, so flag 1 shows only OK and 3 shows both,
	 * and writes the outcome to result.mResult: 1 for OK, 2 for cancel or any other dismissal. The
	 * call returns right after show(), so the result is set later, when the user acts.
	 */
	public static void showConfirmDialog(Activity activity, String title,
			String message,final int flag,final AppResult result) {
		final FormDialog dialog = new FormDialog(activity);
		dialog.setTitle(title);
		dialog.getPromptView().setText(message);
		dialog.getInputView().setVisibility(View.GONE);
		// bit 1 shows the OK button, bit 2 the cancel button
		if ((flag & 1) == 0)
			dialog.getOkButton().setVisibility(View.GONE);
		if ((flag & 2) == 0)
			dialog.getCancelButton().setVisibility(View.GONE);
		dialog.show();
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dismiss listener is cleared first so that dismissing here does not overwrite
				// the 1 with 2.
				dialog.setOnDismissListener(null);
				dialog.dismiss();
				if (result != null)
					result.mResult = 1;
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel sets 2 here, and the dismiss listener then sets 2 again.
				dialog.dismiss();
				if (result != null)
					result.mResult = 2;
			}
		});
		// Any dismissal not made by OK reports 2, the same as Cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				dialog.dismiss();
				if (result != null)
					result.mResult = 2;
			}
		});
	}
	
	public static void disableZoomControls(WebView webView) {
		// From Honeycomb a setting hides the on-screen zoom buttons; older versions lack it, so
		// reflection puts in a ZoomButtonsController whose controls are hidden.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		} else {
			Field field;
			try {
				// A failure to find or set the private field is printed and ignored, which leaves
				// the default controls in place.
				field = WebView.class.getDeclaredField("mZoomButtonsController");
				field.setAccessible(true);
				ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
						webView);
				mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
				try {
					field.set(webView, mZoomButtonsController);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text before the first @; with no @, or an @ at index 0, the whole string comes
	 * back, and null or empty gives an empty string.
	 */
	public static String getNameFromEmail(String email) {
		 if(isEmpty(email))
			 return "";
		 int index = email.indexOf('@');
		 if(index > 0)
		 	return email.substring(0, index);
		 else
		 	return email;
	}

	public static int daysBetween(Date from, Date to) {
		// Divides the millisecond gap by 86,400,000 and truncates toward zero: 172,800,000 ms
		// gives 2, 86,399,999 gives 0, and a to before from gives zero or a negative count.
		return (int) ((to.getTime() - from.getTime()) / (1000 * 60 * 60 * 24));
	}

    /**
     * Prefers the activity held by the UI manager and falls back to the app-level holder; the
     * result is null if neither holds one.
     */
    public static Activity getTopActivity() {
        Activity activity = AppContext.getInstance().getUiManager().getActivityHolder().getActivity();
        if (activity == null) {
            activity = AppContext.getInstance().getActivityHolder().getActivity();
        }
        return activity;
    }
}
