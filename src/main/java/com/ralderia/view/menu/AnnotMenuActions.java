package com.ralderia.view.menu;

import android.app.Activity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.dialog.FormDialog;

/** What the annotation menu's comment and reply items do. */
public class AnnotMenuActions {
    /** Shows the annotation's comment (its contents) to edit; OK keeps the edited one. */
    public static void showComment(final DM_Annot annot) {
        Activity activity = AppContext.getInstance().getReaderManager().getMainFrame().getAttachedActivity();
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(activity.getString(R.string.annot_comment_title));
        dialog.getInputView().setText(annot.getContents());
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String text = dialog.getInputView().getText().toString();
                if (text.equals(annot.getContents() == null ? "" : annot.getContents())) {
                    return;
                }
                DM_Annot data = annot.clone();
                data.setContents(text);
                data.setModifiedDate(PdfUtil.currentPdfDate());
                annot.getAnnotHandler().onAnnotEvent(annot, data, true, false, null, null);
            }
        });
        dialog.show();
    }

    /** Asks for a reply; OK adds it as a note that replies to the annotation. */
    public static void replyAnnot(final DM_Annot annot) {
        Activity activity = AppContext.getInstance().getReaderManager().getMainFrame().getAttachedActivity();
        final FormDialog dialog = new FormDialog(activity);
        dialog.setTitle(activity.getString(R.string.annot_reply_title));
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DM_Annot reply = new DM_Annot(null, "Text");
                reply.setNM(PdfUtil.generateUuid(null));
                reply.setReplyTo(annot.getNM());
                reply.setReplyType("R");
                DM_RectF box = annot.getBBox();
                reply.setBBox(new DM_RectF(box.left, box.top, box.left + 20, box.top - 20));
                reply.setContents(dialog.getInputView().getText().toString());
                reply.setAuthor(ActionLogger.getAuthor(annot.getPage().getDocument()));
                reply.setFlags(4 | 2);
                String now = PdfUtil.currentPdfDate();
                reply.setCreationDate(now);
                reply.setModifiedDate(now);
                annot.getPage().addAnnot(reply, true, false, null, null);
            }
        });
        dialog.show();
    }
}
