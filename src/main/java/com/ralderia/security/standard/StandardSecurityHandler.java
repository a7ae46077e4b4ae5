/*
 * Answers permission queries for a password-protected document from an integer bit field of
 * granted permissions. A verified owner, as reported by SecurityController, overrides the bits,
 * and share-review files deny copy, form filling, modifying and editing. handleEvent and the
 * owner-password dialog both update the owner state on the controller, which every check then
 * reads. canChangeSecurity decides from the document's state whether its security settings may be
 * changed.
 */
package com.ralderia.security.standard;

import android.graphics.Canvas;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.JniHandler;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

public class StandardSecurityHandler implements JniHandler {

    /**
     * Both arrays are public and set in the constructor: no hidden items, and one label string
     * resource.
     */
    public int[] hiddenItemIds = null;
    public int[] labelResIds = null;
    private SecurityController passwordPanel;
    private AppContext app;
    private DocView document;

    public StandardSecurityHandler(SecurityController passwordPanel) {
        this.passwordPanel = passwordPanel;
        app = AppContext.getInstance();
        document = app.getCore().getDocView();
        hiddenItemIds = new int[]{};
        labelResIds = new int[]{
                AppResource.getResourceId(AppResource.R2.string, "rv_doc_encrpty_standard_remove",
                        R.string.rv_doc_encrpty_standard_remove)
        };
    }

    @Override
    public String getName() {
        return "Standard";
    }

    /**
     * With no controller, access is always allowed. Otherwise access depends only on owner status,
     * and permIndex is ignored.
     */
    @Override
    public boolean canAccess(int permIndex) {
        if (passwordPanel != null) {
            return passwordPanel.isOwner();
        } else {
            return true;
        }
    }

    @Override
    public boolean canPrint(int permIndex) {
        if (passwordPanel.isOwner())
            return true;
        return (permIndex & 4) != 0;
    }

    /**
     * Without owner status, both bit 4 and bit 0x800 must be set. For example, 0x804 returns true,
     * and 0x004 returns false.
     */
    @Override
    public boolean canPrintHighQuality(int permIndex) {
        if (passwordPanel.isOwner())
            return true;
        if ((permIndex & 4) != 0
                && (permIndex & 0x800) != 0)
            return true;
        return false;
    }

    @Override
    public boolean canExtract(int permIndex) {
        if (passwordPanel.isOwner())
            return true;
        return (permIndex & 0x10) != 0;
    }

    @Override
    public boolean canExtractForAccessibility(int permIndex) {
        if (passwordPanel.isOwner())
            return true;
        return (permIndex & 0x200) != 0;
    }

    /**
     * Either bit 0x400 or bit 8 is enough. For example, a permIndex of 8 returns true even though
     * bit 0x400 is clear.
     */
    @Override
    public boolean canCopy(int permIndex) {
        boolean bRet = false;
        if (document.getDocument().isShareReviewFile()) {
            return false;
        } else if (passwordPanel.isOwner()) {
            bRet = true;
        } else if (((permIndex & 0x400) != 0)
                || ((permIndex & 8) != 0)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Starts from true and turns false only for a non-owner whose permIndex lacks bit 0x100.
     */
    @Override
    public boolean canFillForm(int permIndex) {
        boolean bRet = true;
        if (document.getDocument().isShareReviewFile()) {
            return false;
        } else {
            if (passwordPanel.isOwner()) {
                bRet = true;
            } else if ((permIndex & 0x100) == 0) {
                bRet = false;
            }
        }
        return bRet;
    }

    @Override
    public boolean canAnnotate(int permIndex) {
        if (passwordPanel.isOwner())
            return true;
        return (permIndex & 0x20) != 0;
    }

    @Override
    public boolean canModify(int permIndex) {
        boolean bRet = true;
        if (document.getDocument().isShareReviewFile()) {
            return false;
        } else {
            if (passwordPanel.isOwner()) {
                bRet = true;
            } else if ((permIndex & 8) == 0) {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * True as soon as annotating, form filling or modifying is allowed, checked in that order.
     */
    @Override
    public boolean canEdit(int permIndex) {
        boolean bRet = false;
        if (document.getDocument().isShareReviewFile()) {
            return false;
        } else {
            if (canAnnotate(permIndex)) {
                return true;
            } else if (canFillForm(permIndex)) {
                return true;
            } else if (canModify(permIndex)) {
                return true;
            }
        }
        return bRet;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Takes the Boolean stored under key 1 as the owner verification result. It returns 0 after
     * applying the result, and 1 when the key has no value, leaving the owner state unchanged.
     */
    @Override
    public int handleEvent(int commandId, AppParams datas, AppParams result) {
        Object ownerPassword = datas.getValue(1);
        if (ownerPassword != null) {
            boolean isOwner = (Boolean) ownerPassword;
            passwordPanel.setOwnerVerified(isOwner);
            return 0;
        }
        return 1;
    }

    @Override
    public void draw(Canvas canvas) {

    }

    /**
     * Refused when there is no document, when it has an XFA form, or when the user is neither
     * owner nor covered by this handler. Also refused for share-review files and for security type
     * 512. A file that cannot be modified is still allowed if it can be saved under another name.
     * A modifiable file is refused only when it is signed.
     */
    public boolean canChangeSecurity() {
        if (document.getDocument() == null
                || document.getDocument().haveXfaForm()
                || !(document.getDocument().isOwner() || this
                .equals(document.getDocument().getSecurityHandler())))
            return false;
        if (document.getDocument().isShareReviewFile()
                || (document.getDocument().getSecurityType() == 512))
            return false;
        else if (!document.getDocument().canModifyFile()) {
            if (document.getDocument().canSaveAsFile()) {
                return true;
            }
            return false;
        } else {
            if (document.getDocument().isSigned())
                return false;
        }
        return true;
    }

    /**
     * Returns true and calls back at once when the owner is already verified and an owner password
     * exists. Otherwise it opens the dialog and returns false. The callback then fires only after
     * a correct password. A wrong password clears the field and shows a toast, and the dialog
     * stays open for another try.
     */
    public boolean requestOwnerPassword(
            final AsyncCallback<Void, Void, Void> callback) {
        if (passwordPanel.isOwner() && passwordPanel.hasOwnerPassword()) {
            callback.onResult(true, null, null, null);
            return true;
        }
        passwordPanel.showOwnerPasswordDialog(new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean success, int type, DM_Page page) {
                if (success) {
                    Object ownerPassword = event.mDatas
                            .getValue(1);
                    if (ownerPassword != null) {
                        // When the document has an owner password, the result is first stored on
                        // the controller and then read back from it. Otherwise the Boolean from
                        // the event decides directly.
                        if (passwordPanel.hasOwnerPassword()) {
                            passwordPanel
                                    .setOwner((Boolean) ownerPassword);
                            if (passwordPanel.isOwner()) {
                                passwordPanel.dialog.dismiss();
                                callback.onResult(true, null, null, null);
                            } else {
                                passwordPanel.passwordEdit.setText("");
                                Toast.makeText(
                                        AppContext.getInstance().getCore().getFrame().getContext(),
                                        R.string.rv_doc_encrpty_standard_ownerpassword_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if ((Boolean) ownerPassword) {
                                passwordPanel.dialog.dismiss();
                                callback.onResult(true, null, null, null);
                            } else {
                                passwordPanel.passwordEdit.setText("");
                                Toast.makeText(
                                        AppContext.getInstance().getCore().getFrame().getContext(),
                                        R.string.rv_doc_encrpty_standard_ownerpassword_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }, callback);
        return false;
    }

    @Override
    public void checkOwnerPassword(AsyncCallback<Void, Void, Void> callback) {
        requestOwnerPassword(callback);
    }
}
