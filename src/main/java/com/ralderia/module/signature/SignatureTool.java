package com.ralderia.module.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.ink.InkToolHandler;
import com.ralderia.doc.PageView;
import com.ralderia.security.dsignature.DigitalSignatureModule;

import java.util.ArrayList;

/**
 * The handwritten signature: strokes drawn on the page where it was started (addSignature). When
 * the tool is left (Back), the handwriting, drawn as a bitmap, signs the page at the place asked
 * for with the certificate the user chooses (the digital signature module, "JrsysDigitalSignature").
 */
public class SignatureTool extends InkToolHandler {
    private PointF place;

    public SignatureTool() {
        super("SignatureTool");
    }

    /** Starts a signature on the page; the point (page view) is where it was asked for. */
    public void addSignature(int pageIndex, PointF point, boolean fromMenu) {
        reset();
        this.pageIndex = pageIndex;
        place = point;
    }

    @Override
    public void onDeactivate() {
        releaseTool();
        PageView pageView = pageIndex < 0 ? null : docViewer.getPageView(pageIndex);
        if (strokes.isEmpty() || pageView == null || place == null) {
            reset();
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setPaintProperties(pageView, paint);
        Path path = new Path();
        for (ArrayList<PointF> s : strokes) {
            for (int i = 0; i < s.size(); i++) {
                if (i == 0) {
                    path.moveTo(s.get(i).x, s.get(i).y);
                } else {
                    path.lineTo(s.get(i).x, s.get(i).y);
                }
            }
        }
        RectF box = new RectF();
        path.computeBounds(box, true);
        box.inset(-paint.getStrokeWidth(), -paint.getStrokeWidth());
        Bitmap handwriting = Bitmap.createBitmap(Math.max(1, Math.round(box.width())), Math.max(1, Math.round(box.height())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(handwriting);
        canvas.translate(-box.left, -box.top);
        canvas.drawPath(path, paint);
        RectF rect = new RectF(place.x, place.y, place.x + box.width(), place.y + box.height());
        pageView.convertPageViewRectToPdfRect(rect);
        int index = pageIndex;
        reset();
        ((DigitalSignatureModule) appHost.getToolManager().getJniHandler("JrsysDigitalSignature"))
                .signPageWithCertificate(handwriting, index, rect, null);
    }

    @Override
    public String getDisplayName() {
        return "Signature";
    }
}
