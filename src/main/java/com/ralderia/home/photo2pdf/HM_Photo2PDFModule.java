package com.ralderia.home.photo2pdf;

import android.app.Activity;
import android.content.Intent;

import com.ralderia.app.AppContext;

/** Makes a PDF from photos: it starts by letting the user pick the images. */
public class HM_Photo2PDFModule {
    public static final int REQUEST_PICK_IMAGES = 7101;

    /** from names the module the user came from. */
    public void initMoudle(String from) {
        Activity activity = AppContext.getInstance().getHomeManager().getActivity();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGES);
    }
}
