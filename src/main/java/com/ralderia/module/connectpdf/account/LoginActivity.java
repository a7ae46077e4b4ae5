package com.ralderia.module.connectpdf.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;

/**
 * The sign-in screen. The account service's sign-in is not part of this build: this screen says
 * so and goes back; it never signs anyone in, so the caller finds the account still signed out.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setId(R.id.login_message);
        message.setText(R.string.login_not_available);
        Button back = new Button(this);
        back.setId(R.id.login_back);
        back.setText(android.R.string.cancel);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(message);
        root.addView(back);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }
}
