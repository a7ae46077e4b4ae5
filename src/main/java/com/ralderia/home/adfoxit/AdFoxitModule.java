/*
 * Provides a home module with no toolbar or content view of its own; it shows only a popup dialog.
 * loadModule registers the module with the host. The host then calls loadHomeModule, which stores
 * the context and builds the promo layout once. showPromoDialog reuses that layout, or an SDK
 * registration view, in a new dialog each time it is called. The close and share buttons are wired
 * to the shared dialog and shareUrl fields, so they always act on the latest dialog and link.
 */
package com.ralderia.home.adfoxit;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.home.HomeModule;
import com.ralderia.iab.ui.SdkRegisterView;
import com.ralderia.view.dialog.popup.PopupDialog;

public class AdFoxitModule implements AppModule, HomeModule {

    private View contentView;
    private PopupDialog dialog;
    private ImageView qrImage;
    private View closeButton, mobileShareButton, phantomShareButton, readerShareButton;
    /**
     * Set only by showPromoDialog with screenFlag 0, so it stays null until that branch has run
     * once.
     */
    private String shareUrl;
    private Context context;

    @Override
    public String getName() {
        return "adfoxit";
    }

    @Override
    public boolean loadModule() {
        return AppContext.getInstance().getHomeHost().addModule(this);
    }

    @Override
    public boolean unloadModule() {
        return AppContext.getInstance().getHomeHost().removeModule(this);
    }

    @Override
    public String getTag() {
        return "HM_ADFOXIT";
    }

    /**
     * Returning null here and from getContentView means the host has no toolbar or body view to
     * mount for this module.
     */
    @Override
    public View getTopToolbar(Context context) {
        return null;
    }

    @Override
    public View getContentView(Context context) {
        return null;
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    /**
     * Must run before showPromoDialog(0), which uses the contentView and qrImage that initViews
     * creates.
     */
    @Override
    public void loadHomeModule(Context context) {
        this.context = context;
        initViews();
    }

    @Override
    public void unloadHomeModule(Context context) {

    }

    @Override
    public void onActivated() {

    }

    @Override
    public void onDeactivated() {

    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    /**
     * Picks the tablet layout when the display info reports a pad, and otherwise the phone layout.
     * Both layouts must contain every view id looked up below.
     */
    private void initViews() {
        if (AppContext.getInstance().getDisplayInfo().isPad()) {
            contentView = View.inflate(context, R.layout._60000_ad_foxit_view_pad, null);
        } else {
            contentView = View.inflate(context, R.layout._60000_ad_foxit_view, null);
        }
        qrImage = (ImageView) contentView.findViewById(R.id.ad_foxit_mabile_qr);
        closeButton = contentView.findViewById(R.id.ad_foxit_close_bt);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is null until showPromoDialog has run at least once.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        mobileShareButton = contentView.findViewById(R.id.ad_foxit_mobile_share);
        mobileShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares whatever link the last screenFlag 0 call chose, depending on the locale.
                AppContext.getInstance().getShareHelper().share(AppContext.getInstance().getHomeHost().getActivity(), shareUrl);
            }
        });
        phantomShareButton = contentView.findViewById(R.id.ad_foxit_phantom_share);
        phantomShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.getInstance().getShareHelper().share(AppContext.getInstance().getHomeHost().getActivity(), "https://www.pdfvendor.example/pdf-editor/");
            }
        });
        readerShareButton = contentView.findViewById(R.id.ad_foxit_reader_share);
        readerShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.getInstance().getShareHelper().share(AppContext.getInstance().getHomeHost().getActivity(), "https://www.pdfvendor.example/products/pdf-reader/");
            }
        });
    }

    /**
     * screenFlag 0 shows the prebuilt promo view with a locale-specific QR image and share link;
     * any other value loads an SdkRegisterView and hands it the dialog. Each call replaces the
     * dialog field, so earlier dialogs are no longer reachable from the close button.
     */
    public void showPromoDialog(int screenFlag) {
        dialog = new PopupDialog(AppContext.getInstance().getHomeHost().getActivity());
        dialog.setTitleVisible(false);
        dialog.setTitleView((View) null);
        if (screenFlag == 0) {
            dialog.setContentView(contentView);
            // Only the exact tag zh-CN selects the first image and link; any other locale,
            // including other Chinese tags, gets the second pair.
            if ("zh-CN".equals(DeviceInfo.getLocaleTag())) {
                qrImage.setImageResource(R.drawable._60000_ad_foxit_mobile_qr_cn);
                shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.foxit.mobile.pdf.lite";
            } else {
                qrImage.setImageResource(R.drawable._60000_ad_foxit_mobile_qr_en);
                shareUrl = "https://www.pdfvendor.example/products/pdf-reader/mobile/";
            }
        } else {
            SdkRegisterView sdkView = new SdkRegisterView(AppContext.getInstance().getHomeHost().getActivity());
            dialog.setContentView(sdkView.getView());
            sdkView.load("https://www.pdfvendor.example/products/sdk/register.php?product=MobilePDFSDK", dialog);
        }
        dialog.show();
        // On dismiss the dialog drops its content, so the reused contentView is no longer attached
        // to it when the next call adds it to a new dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdFoxitModule.this.dialog.setContentView(null);
            }
        });
    }

}
