package com.ralderia.security.standard;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.view.dialog.FormDialog;

/**
 * Carries out the password module's actions on the open document: protect it with a password
 * (11) and remove its password (13). Each asks for what it needs in a dialog, then sends the change
 * to the engine's "Standard" security handler; the document is then modified, and when its
 * security type changes the document saves itself (CachedDocument.applySecurityInfo). Removing a
 * password, and changing one, needs the owner's rights: a user who did not open the document as its
 * owner is asked for the owner password first.
 */
class SecurityController {
    static final int ACTION_PROTECT = 11;
    static final int ACTION_CHECK_OWNER = 12;
    static final int ACTION_REMOVE = 13;

    /** The dialog showing, and its input. */
    FormDialog dialog;
    EditText passwordEdit;

    private boolean ownerVerified;
    private boolean active;

    SecurityController(PasswordModule module) {
    }

    private static DM_Document document() {
        return AppContext.getInstance().getReader().getDocViewer().getDoc();
    }

    private static StandardSecurityHandler handler() {
        return (StandardSecurityHandler) AppContext.getInstance().getReader().getSecurityManager().getSecurityHandler("Standard");
    }

    /**
     * 11 protects the document with a password, 13 removes its password. Nothing is done while
     * another action is under way, or when the document's security can't be changed (no document,
     * not allowed to change or save it).
     */
    void performAction(int action) {
        DM_Document doc = document();
        if (active || doc == null || !handler().canChangeSecurity()) {
            return;
        }
        if (action == ACTION_PROTECT) {
            if (doc.getSecurityType() == 1) {
                active = true;
                handler().requestOwnerPassword(new AsyncCallback<Void, Void, Void>() {
                    @Override
                    public void onResult(boolean success, Void p1, Void p2, Void p3) {
                        active = false;
                        if (success) {
                            askNewPassword();
                        }
                    }
                });
            } else {
                askNewPassword();
            }
        } else if (action == ACTION_REMOVE && doc.getSecurityType() == 1) {
            active = true;
            handler().requestOwnerPassword(new AsyncCallback<Void, Void, Void>() {
                @Override
                public void onResult(boolean success, Void p1, Void p2, Void p3) {
                    active = false;
                    if (success) {
                        send(ACTION_REMOVE, null, null);
                    }
                }
            });
        }
    }

    /** The new password opens the document and is its owner password too. */
    private void askNewPassword() {
        active = true;
        final FormDialog form = newDialog(R.string.rv_doc_encrpty_standard, R.string.rv_doc_encrpty_standard_password);
        form.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString();
                if (password.length() == 0) {
                    return;
                }
                form.dismiss();
                send(ACTION_PROTECT, password, null);
            }
        });
        form.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form.dismiss();
                active = false;
            }
        });
        form.show();
    }

    private FormDialog newDialog(int title, int message) {
        Activity activity = AppContext.getInstance().getReader().getMainFrame().getActivity();
        dialog = new FormDialog(activity);
        dialog.setTitle(title);
        dialog.getMessageView().setText(message);
        passwordEdit = dialog.getInputView();
        return dialog;
    }

    /**
     * Sends the action to the engine's "Standard" handler with the password (slot 0) and takes its
     * answer to the callback. A change of the security marks the document modified.
     */
    private void send(final int action, String password, DM_Event.EventCallback callback) {
        DM_Event event = new DM_Event() {
            @Override
            public boolean isModifySecurity() {
                return action != ACTION_CHECK_OWNER;
            }
        };
        event.mType = action;
        event.mDatas.setValue(0, password);
        DM_Document doc = document();
        if (action != ACTION_CHECK_OWNER) {
            doc.setModified(true);
            active = false;
        }
        AppContext.getInstance().getReader().getToolManager().forwardEvent(3, "Standard", event, doc, callback);
    }

    /**
     * Asks for the owner password; each try goes to the engine, whose answer (slot 1: the owner's
     * rights or not) goes to ownerCheck. Cancel ends it with callback false.
     */
    void showOwnerPasswordDialog(final DM_Event.EventCallback ownerCheck, final AsyncCallback<Void, Void, Void> callback) {
        final FormDialog form = newDialog(R.string.rv_doc_encrpty_standard_remove, R.string.rv_doc_encrpty_standard_ownerpassword);
        form.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(ACTION_CHECK_OWNER, passwordEdit.getText().toString(), new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(final DM_Event event, final boolean success, final int errorCode,
                            final com.ralderia.doc.model.DM_Page page) {
                        AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ownerCheck.onEventFinished(event, success, errorCode, page);
                            }
                        });
                    }
                });
            }
        });
        form.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form.dismiss();
                callback.onResult(false, null, null, null);
            }
        });
        form.show();
    }

    /** Opened with the owner's rights, or the owner password was given since. */
    boolean isOwner() {
        DM_Document doc = document();
        return ownerVerified || (doc != null && doc.isOwner());
    }

    /** The engine's answer to an owner password. */
    void setOwnerVerified(boolean verified) {
        ownerVerified = verified;
    }

    /** The owner password was checked with this result. */
    void setOwner(boolean owner) {
        ownerVerified = owner;
    }

    /** The document has an owner password: it is protected with a password. */
    boolean hasOwnerPassword() {
        DM_Document doc = document();
        return doc != null && doc.getSecurityType() == 1;
    }

    /** A password-protected document was opened: rights are those it was opened with. */
    void onDocumentOpened() {
        ownerVerified = false;
    }

    /** Back in the reader: a dialog left open goes on where it was. */
    void onActivityRestarted() {
    }

    /** The document was closed: its dialog goes. */
    void setClosed(boolean closed) {
        if (closed && dialog != null) {
            dialog.dismiss();
        }
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
