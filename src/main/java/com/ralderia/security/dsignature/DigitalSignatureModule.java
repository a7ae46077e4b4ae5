/*
 * Connects the document's security event pipeline to a signing engine and to the reader UI.
 * handleEvent sends event 1 to createSignature and event 2 to verifySignature. Both unpack
 * positional AppParams slots, pass them to SignatureEngine, and return 0 on success or 1 on
 * failure. signPageWithCertificate stores the chosen CertStore in certStore before signPage
 * dispatches a type-0 event, so createSignature signs with the store chosen last. showVerifyResult
 * dispatches a type-2 event and turns its result code into a toast or a details dialog, recording
 * a status for the signature box each time.
 */
package com.ralderia.security.dsignature;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.ShareTheme;
import com.ralderia.doc.JniHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.nativ.DN_FileAccess;
import com.ralderia.read.ReaderManager;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.info.CertInfo;
import com.ralderia.security.cert.manager.CertManager;
import com.ralderia.security.cert.manager.CertStore;
import com.ralderia.security.cert.impl.DefaultCertService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DigitalSignatureModule implements JniHandler {

	private final int[] titleResIds = {
			AppResource.getResourceId(AppResource.R2.string, "rv_security_dsg_title", R.string.rv_security_dsg_title)
	};

	private Context context;
	private ReaderManager docViewer;
	private SignatureEngine engine;
	/**
	 * Written by the certificate chooser's callback and read by createSignature. It stays null
	 * until a certificate has been chosen.
	 */
	public CertStore certStore;
	private CertManager certManager;

	public DigitalSignatureModule(Context context, DefaultCertService cert) {
		this.context = context;
		// The reader manager is fetched once from the app singleton, so AppContext must already
		// hold it when this module is built.
		this.docViewer = AppContext.getInstance().getReaderManager();
		// The engine and certManager are built on the same certificate service instance.
		engine = new SignatureEngine(context, cert);

		certManager = new CertManager(cert);
	}

	@Override
	public String getName() {
		return "JrsysDigitalSignature";
	}

	@Override
	public boolean canOpen(int systemId) {
		return true;
	}

	@Override
	public boolean needsPassword() {
		return false;
	}

	@Override
	public boolean canFillForm(int securityFlags) {
		// Each masked check tests a single bit. For flags 0x900, 0x900 & 0x800 is nonzero, so form
		// filling is allowed, while 0x900 & 0x400 is zero, so canSign returns false.
		return (securityFlags & 0x800) != 0;
	}

	@Override
	public boolean canCopy(int securityFlags) {
		// Copy, accessibility extraction, assembly and canOpen return true whatever the flags are.
		return true;
	}

	@Override
	public boolean canExtractForAccessibility(int securityFlags) {
		return true;
	}

	@Override
	public boolean canAssemble(int securityFlags) {
		return true;
	}

	@Override
	public boolean canSign(int securityFlags) {
		return (securityFlags & 0x400) != 0;
	}

	@Override
	public boolean canAnnotate(int securityFlags) {
		return (securityFlags & 0x100) != 0;
	}

	@Override
	public boolean canModify(int securityFlags) {
		return (securityFlags & 0x20) != 0;
	}

	@Override
	public boolean canPrint(int securityFlags) {
		return (securityFlags & 8) != 0;
	}

	@Override
	public boolean canEdit(int securityFlags) {
		// securityFlags is ignored here; the answer comes from the open document. The || chain
		// skips the later queries once one of them returns true.
		boolean ret = docViewer.getDocView().getDocument().canAddAnnot();
		ret = ret || docViewer.getDocView().getDocument().canFillForm();
		ret = ret || docViewer.getDocView().getDocument().canModifyContents();
		return ret;
	}

	@Override
	public void draw(Canvas canvas) {
		
	}
	
	@Override
	public void checkOwnerPassword(AsyncCallback<Void, Void, Void> onSecurityJSFinished) {

	}

	@Override
	public int handleEvent(int eventId, AppParams param, AppParams result) {
		// Unknown event ids keep ret at 1, the same failure code both handlers use.
		int ret = 1;
		switch (eventId) {
		case 1:
			ret = createSignature(param, result);
			break;
		case 2:
			ret = verifySignature(param, result);
			break;
		default:
			break;
		}
		return ret;
	}

	private int createSignature(AppParams param, AppParams result) {
		int ret = 1;
		// Slot 0 must hold a DN_FileAccess; Class.cast throws ClassCastException for any other
		// type. Slot 1 is taken as a raw ArrayList without checking its elements.
		DN_FileAccess file = DN_FileAccess.class.cast(param.getValue(0));
		ArrayList rect = (ArrayList)(param.getValue(1));

		// certStore is whatever signPageWithCertificate stored last. It is still null if signPage
		// was called without choosing a certificate first.
		byte[] contentByte = engine.sign(file, rect, certStore);


		// A null from sign means failure: result is left untouched and 1 is returned. Otherwise
		// the bytes go into result slot 0 and 0 is returned.
		if (contentByte != null) {
			result.setValue(0, contentByte);
			ret = 0;
		}

		return ret;
	}

	private int verifySignature(AppParams param, AppParams result) {
		int ret = 1;
		DN_FileAccess file = DN_FileAccess.class.cast(param.getValue(0));
		ArrayList rect = (ArrayList)param.getValue(1);
		byte[] contentByte = (byte[])param.getValue(2);

		// The dump happens before verification, and its I/O errors are only printed, so they never
		// stop verify. The engine fills result itself, and its code is returned unchanged.
		dumpContent(contentByte);
		ret = engine.verify(file, rect, contentByte, result);

		return ret;
	}

	// Writes the signed content as hex to the app's private storage.
	void dumpContent(byte[] contentByte) {
		// The name carries the formatted current time, and the stream below opens in append mode.
		// Two dumps with the same formatted time therefore land in one file, one after the other.
		String name = "content" + CommonUtil.formatTime(System.currentTimeMillis()) + ".txt";
        File filesDir = context.getFilesDir();
        // When getFilesDir returns null, nothing is written and no error is reported.
        if (filesDir != null) {
            File dir = new File(filesDir, "Foxit");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                File file = new File(dir, name);
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(bytesToHex(contentByte).getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
		
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, with negative bytes shown unsigned; for example
	 * {0x0A, (byte)0xFF} gives "0aff". An empty array gives "".
	 */
	public String bytesToHex(byte[] data) {  
	    String s="";  
	    for(int i=0; i<data.length; i++) {  
	        s+=String.format("%02x",data[i]);  
	    }  
	    return s;  
	} 

	public void signPage(Bitmap handwrite, int pageIndex, RectF rect, DM_Event.EventCallback onSignFinished) {
		// This subclass reports isModifySecurity() as true, whereas showVerifyResult dispatches a
		// plain DM_Event.
		final DM_Event event = new DM_Event() {
			@Override
			public boolean isModifySecurity() {
				return true;
			}
		};
		// mDatas slots are positional, so whatever reads this event depends on these exact
		// indices.
		event.mType = 0;
		event.mDatas.setValue(0, pageIndex); // 0:pageIndex
		event.mDatas.setValue(1, handwrite); // 1:Handwrite
		event.mDatas.setValue(2, "Adobe.PPKLite"); // 2:filter
		event.mDatas.setValue(3, "adbe.pkcs7.detached"); // 3:sub filter
		event.mDatas.setValue(4, PdfUtil.toDmRectF(rect)); // 4:rect
		// The signing date is taken when the event is built, not when the receiver handles it.
		event.mDatas.setValue(5, PdfUtil.currentPdfDate()); // 5:date

		event.mPageIndex = pageIndex;

		// Category 3 together with this module's name is the same pair that showVerifyResult and
		// SignatureWidgetHandler use. onSignFinished is passed through untouched.
		docViewer.getEventDispatcher().dispatch(3, getName(), event, 
				docViewer.getDocView().getDocument(), onSignFinished);
	}

	/** The user chooses the certificate to sign with (kept as certStore); then the page is signed with it. */
	public void signPageWithCertificate(final Bitmap handwrite, final int pageIndex, final RectF rect, final DM_Event.EventCallback onSignFinished) {
		// Signing starts only inside onResult, so if the chooser never calls back, no event is
		// dispatched. The index argument is not used.
		certManager.chooseCertificate(docViewer.getMainFrame().getActivity(), new CertCallback() {
			@Override
			public void onResult(int index, Object store) {
				certStore = (CertStore) store;
				signPage(handwrite, pageIndex, rect, onSignFinished);
			}
		});
	}

	public void showVerifyResult(final DM_Annot annot) {
		// The field is identified to the event by page and annotation index rather than by the
		// annotation object.
		int pageIndex = annot.getPage().getPageIndex();
		int annotIndex = annot.getPage().getAnnotIndex(annot);

		final DM_Event event = new DM_Event();
		event.mType = 2;
		// Here mPageIndex is -1, while signPage sets the real page index.
		event.mPageIndex = -1;
		event.mDatas.setValue(0, pageIndex); // 0:pageIndex
		event.mDatas.setValue(1, annotIndex); // 1:annotIndex
		Activity activity = docViewer.getMainFrame().getActivity();
		final ProgressDialog m_Progress = new ProgressDialog(activity);
		m_Progress.setMessage(context.getResources().getString(
				AppResource.getResourceId(AppResource.R2.string,
						"rv_sign_waiting", R.string.rv_sign_waiting)));
		m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner cannot be cancelled by the user; it stays up until onEventFinished dismisses
		// it.
		m_Progress.setCancelable(false);
		m_Progress.setIndeterminate(true);
		m_Progress.show();
		docViewer.getEventDispatcher().dispatch(3, getName(), event, docViewer.getDocView().getDocument(), new DM_Event.EventCallback() {
			
			@Override
			public void onEventFinished(DM_Event e, boolean result, int reRenderType, DM_Page page) {
				m_Progress.dismiss();
				// Slot 2 holds the result code. Null, -2 and 12 show an error toast and record
				// status 3. A code of 0 or 1 records status 1 with the valid message, 2 records
				// status 1 with the permission message, and any other code records status 2 with
				// the invalid message.
				Object obj = e.mDatas.getValue(2); // 2:result
				if (obj == null) {
					AppContext.getInstance().getToastManager().show(context
							.getResources().getString(
									AppResource.getResourceId(AppResource.R2.string,
											"rv_security_dsg_verify_error",
											R.string.rv_security_dsg_verify_error)));
					AppContext.getInstance().getSignatureResults().addResult(
							docViewer.getDocView().getDocument(), pageIndex, annot
									.getBBox().toRectF(),
							3);
				} else {
					// Class.cast throws if slot 2 holds something other than an Integer.
					Integer ret = Integer.class.cast(obj);
					if (ret == -2){
						AppContext.getInstance().getToastManager().show(context
								.getResources().getString(
										AppResource.getResourceId(AppResource.R2.string,
												"rv_security_dsg_verify_error",
												R.string.rv_security_dsg_verify_error)));
						AppContext.getInstance().getSignatureResults().addResult(
								docViewer.getDocView().getDocument(), pageIndex, annot
										.getBBox().toRectF(),
								3);
					} else if (ret == 12) {
						// For code 12, slot 3 is read as a String, while the dialog branch reads
						// the same slot as a CertInfo. Both branches of the check below show the
						// same toast.
						obj = e.mDatas.getValue(3); // 3:reason
						if (String.class.cast(obj) != null) {
							AppContext.getInstance().getToastManager().show(context
									.getResources().getString(
											AppResource.getResourceId(AppResource.R2.string,
													"rv_security_dsg_verify_error",
													R.string.rv_security_dsg_verify_error)));
						} else {
							AppContext.getInstance().getToastManager().show(context
									.getResources().getString(
											AppResource.getResourceId(AppResource.R2.string,
													"rv_security_dsg_verify_error",
													R.string.rv_security_dsg_verify_error)));
						}
						AppContext.getInstance().getSignatureResults().addResult(
								docViewer.getDocView().getDocument(), pageIndex, annot
										.getBBox().toRectF(),
								3);
					} else {
						// This activity shadows the outer one and is fetched again inside the
						// callback.
						Activity activity = docViewer.getMainFrame().getActivity();
						final Dialog signInfoDialog = new Dialog(
								activity, ShareTheme.getDialogTheme());
						View main = View.inflate(activity, R.layout._30500_rv_security_dsg_verify, null);
						// The dialog width comes from the app's display info, and its height wraps
						// the content.
						signInfoDialog.setContentView(main, 
								new ViewGroup.LayoutParams(AppContext.getInstance().getDisplayInfo().getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
						TextView signInfoTv = (TextView)main.findViewById(R.id.rv_security_dsg_verify_result);
						String msg = "";
						// For example, ret 2 adds the permission message and records status 1, the
						// same status as a valid result.
						switch (ret) {
						case 0:
						case 1:
							msg += (activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_verify_valid",
													R.string.rv_security_dsg_verify_valid)) + "\n");
							AppContext.getInstance().getSignatureResults().addResult(
									docViewer.getDocView().getDocument(), pageIndex, annot
											.getBBox().toRectF(),
									1);
							break;
						case 2:
							msg += (activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_verify_perm",
													R.string.rv_security_dsg_verify_perm)) + "\n");
							AppContext.getInstance().getSignatureResults().addResult(
									docViewer.getDocView().getDocument(), pageIndex, annot
											.getBBox().toRectF(),
									1);
							break;
						default:
							msg += (activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_verify_invalid",
													R.string.rv_security_dsg_verify_invalid)) + "\n");
							AppContext.getInstance().getSignatureResults().addResult(
									docViewer.getDocView().getDocument(), pageIndex, annot
											.getBBox().toRectF(),
									2);
							break;
						}

						// Without a CertInfo in slot 3, the dialog shows only the status line
						// chosen above.
						obj = e.mDatas.getValue(3); // 3:cert
						if (obj != null) {
							CertInfo certInfo = (CertInfo) CertInfo.class
									.cast(obj);

							String publisher = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_publisher",
													R.string.rv_security_dsg_cert_publisher))
									+ certInfo.publisher;
							// The serial number and email labels carry no value; their values are
							// appended below on lines of their own. Publisher, validity and status
							// have the value joined to the label.
							String serialNum = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_serialNumber",
													R.string.rv_security_dsg_cert_serialNumber));
							String validityStarts = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_validityStarts",
													R.string.rv_security_dsg_cert_validityStarts))
									+ certInfo.validityStart;
							String validityEnds = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_validityEnds",
													R.string.rv_security_dsg_cert_validityEnds))
									+ certInfo.validityEnd;

							String emailAddress = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_emailAddress",
													R.string.rv_security_dsg_cert_emailAddress));

							String status = activity
									.getString(AppResource
											.getResourceId(AppResource.R2.string,
													"rv_security_dsg_cert_status",
													R.string.rv_security_dsg_cert_status))
									+ activity.getString(certInfo.statusResId);

							msg += (publisher + "\n");
							msg += (serialNum + "\n");
							msg += (certInfo.serialNumber + "\n");
							msg += (emailAddress + "\n");
							msg += (certInfo.emailAddress + "\n");
							msg += (validityStarts + "\n");
							msg += (validityEnds + "\n");
							msg += (status + "\n");

							// The signing time in slot 4 is read only when a certificate is
							// present, and its line is appended last.
							obj = e.mDatas.getValue(4); // 4:signing time
							if (obj != null) {
								String byteRange = activity
										.getString(AppResource
												.getResourceId(
														AppResource.R2.string,
														"rv_security_dsg_cert_signedTime",
														R.string.rv_security_dsg_cert_signedTime))
										+ PdfUtil
												.formatPdfDate(String.class
														.cast(obj));
								msg += (byteRange + "\n");
							}
						}
						signInfoTv.setText(msg);
						signInfoDialog.setCanceledOnTouchOutside(true);

						// runOnUiThread shows the dialog at once when already on the UI thread and
						// posts it there otherwise.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								signInfoDialog.show();
							}
						});
					}
				}
			}
		});
	}

}
