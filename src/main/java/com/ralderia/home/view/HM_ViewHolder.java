package com.ralderia.home.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;

/** Small views of the local files module. */
public class HM_ViewHolder {
    /** The select-all row of edit mode. */
    public static class AllSelectView extends LinearLayout {
        private final CheckBox checkBox;

        public AllSelectView(Context context) {
            super(context);
            checkBox = new CheckBox(context);
            checkBox.setId(R.id.hm_all_select_checkbox);
            checkBox.setText(R.string.hm_select_all);
            addView(checkBox);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }

    /** The search field that replaces the toolbar while searching, with its close button. */
    public static class SearchView extends LinearLayout {
        public interface OnCloseListener {
            void onClose();
        }

        public interface OnQueryTextListener {
            void onQueryTextChange(String newText);
        }

        private final EditText editText;
        private OnCloseListener closeListener;
        private OnQueryTextListener queryListener;

        public SearchView(Activity activity) {
            super(activity);
            editText = new EditText(activity);
            editText.setSingleLine(true);
            editText.setHint(R.string.hm_search_hint);
            Button close = new Button(activity);
            close.setText(android.R.string.cancel);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (queryListener != null) {
                        queryListener.onQueryTextChange(s.toString());
                    }
                }
            });
            addView(editText, new LayoutParams(0, -2, 1));
            addView(close);
        }

        public void setOnCloseListener(OnCloseListener listener) {
            closeListener = listener;
        }

        public void setOnQueryTextListener(OnQueryTextListener listener) {
            queryListener = listener;
        }

        /** Shows the keyboard for the field, or hides it. */
        public void setInputSoftwareVisible(boolean visible) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                editText.requestFocus();
                imm.showSoftInput(editText, 0);
            } else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }

        public void clearText() {
            editText.setText("");
        }

        public String getText() {
            return editText.getText().toString();
        }
    }
}
