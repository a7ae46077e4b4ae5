package com.ralderia.security.cert.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.ShareTheme;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.impl.CertFileScanner;
import com.ralderia.security.cert.impl.DefaultCertService;
import com.ralderia.view.dialog.FormDialog;

import java.io.File;

/**
 * Keeps the certificates the user can sign with, over the certificate service: the PKCS#12 files
 * that the scanner finds on the device's storage are listed, and the one chosen, opened with its
 * password, is the store to sign with.
 */
public class CertManager {
    private final DefaultCertService service;

    public CertManager(DefaultCertService service) {
        this.service = service;
    }

    /** Lists the certificate files; the one chosen and opened with its password goes to the callback (0: the CertStore). */
    public void chooseCertificate(final Activity activity, final CertCallback callback) {
        final ArrayAdapter<String> files = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        final CertFileScanner scanner = new CertFileScanner();
        scanner.init(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 17) {
                    files.add(((File) msg.obj).getPath());
                }
            }
        }, true);
        final Dialog dialog = new Dialog(activity, ShareTheme.getDialogTheme());
        ListView list = new ListView(activity);
        list.setAdapter(files);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                askPassword(activity, files.getItem(position), callback);
            }
        });
        dialog.setTitle(R.string.rv_security_dsg_title);
        dialog.setContentView(list);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                scanner.cancel();
            }
        });
        dialog.show();
        AppContext.getInstance().getThreadManager().execute(scanner);
    }

    /** A password that does not open the file (or a credential the SDK refuses) is refused, and asked again. */
    private void askPassword(final Activity activity, final String path, final CertCallback callback) {
        final FormDialog form = new FormDialog(activity);
        form.setTitle(new File(path).getName());
        form.getMessageView().setText(R.string.rv_security_dsg_cert_password);
        form.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = form.getInputView().getText().toString();
                if (service.readPfxCertificate(path, password) == null) {
                    form.getInputView().setText("");
                    AppContext.getInstance().getToastManager().show(activity.getString(R.string.rv_security_dsg_cert_password_failed));
                    return;
                }
                form.dismiss();
                callback.onResult(0, new CertStore(path, password));
            }
        });
        form.show();
    }
}
