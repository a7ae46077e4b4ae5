/*
 * Java side of native document routines. Each non-native wrapper takes the app-wide ThreadKeyLock
 * key, calls its private native counterpart and gives the key back, so these native calls run one
 * at a time. The PDF creation and merge paths share static state: mergeFileList holds the current
 * file list, mergepasswdList the matching passwords, and password the text entered in the password
 * dialog. mergePDF fills the lists and then either runs the native merge or returns -100.
 * getStandardPassword collects a password on the UI thread, and when its dialog closes,
 * returnPasswd passes it with mergeFileList to native code. mergeDone reports the merge result to
 * the create-PDF module and opens the output.
 */
package com.ralderia.app.util;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.util.ArrayList;

public class AppNativeUtil
{
    public static native int splitSentenceByLanguage(String sentenceText, ArrayList<String> sentenceList,ArrayList<Integer> languageList);

    public static int getFileSizeFromSchema(byte[] headerData)
    {
        int res;
        // The key is held across the native call. Every wrapper below repeats this pattern,
        // capturing the value before the key is returned.
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = getFileSizeFromSchemaImp(headerData);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static int isRmsEncrypted(String filePath)
    {
        int res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = isRmsEncryptedImp(filePath);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static int checkRdkLicense(String publicKey, String rdkUrl)
    {
        int res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = checkRdkLicenseImp(publicKey, rdkUrl);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static int drawPage(String FileName, int width, Bitmap bitmap, Point dpi, Point mInfo, int number)
    {
        int res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = drawPageImp(FileName, width, bitmap, dpi, mInfo, number);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static int drawPageEx(int nDocID, String FileName, int width, Bitmap bitmap, Point dpi, Point mInfo, int number)
    {
        int res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = drawPageExImp(nDocID, FileName, width, bitmap, dpi, mInfo, number);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static String encryptData(String content, String pfxPwd)
    {
        String res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = encryptDataImp(content, pfxPwd);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static String decryptData(String cipher, String pfxPwd)
    {
        String res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = decryptDataImp(cipher, pfxPwd);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static String checkLicense(String keyStoreName, String pwd)
    {
        String res;
        AppContext.getInstance().getThreadKeyLock().requestKey();

        res = checkLicenseImp(keyStoreName, pwd);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    public static boolean verifyRsaSign(String jsonString, String privateKey, String publicKey)
    {
        boolean res;
        AppContext.getInstance().getThreadKeyLock().requestKey();
        res = verifyRsaSignImp(jsonString, privateKey, publicKey);
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return res;
    }

    private static native int getFileSizeFromSchemaImp(byte[] headerData);

    private static native int isRmsEncryptedImp(String filePath);

    private static native int checkRdkLicenseImp(String publicKey, String rdkUrl);

    private static native int drawPageImp(String fileName, int width, Bitmap bitmap, Point dpi, Point mInfo, int number);

    private static native int drawPageExImp(int nDocID, String fileName, int width, Bitmap bitmap, Point dpi, Point mInfo, int number);

    private static native String encryptDataImp(String content, String pfxPwd);

    private static native String decryptDataImp(String cipher, String pfxPwd);

    private static native String checkLicenseImp(String keyStoreName, String pwd);

    private static native boolean verifyRsaSignImp(String jsonString, String privateKey, String publicKey);

    public static native boolean createPDFImp(int type, Object[] imageOrPDFList, int[] Range, String Date);

    public static native boolean createPDFImpNew(int type, Object[] imageOrPDFList, int[] Range, Object[] passwdList, String Date);

    /**
     * Shared by createPDF, mergePDF and returnPasswd; whichever last filled it decides what
     * returnPasswd passes to native code.
     */
    private static ArrayList<String> mergeFileList = new ArrayList<String>();
    private static ArrayList<String> mergepasswdList = new ArrayList<String>();

    public static boolean createPDF(int Type, ArrayList<String> imageList, ArrayList<Integer> Range)
    {
        boolean result = false;
        boolean keyHeld = false;

        try
        {
            // 获取当前pdf的时间
            String CreateDate = PdfUtil.currentPdfDate();
            // The date is read before the key is taken. If currentPdfDate throws, keyHeld is still
            // false, so finally does not give back a key that was never requested.
            AppContext.getInstance().getThreadKeyLock().requestKey();
            keyHeld = true;
            // Type 1 passes imageList directly, with the Range values copied into an int array;
            // for example, [0, 2, 5] becomes int[]{0, 2, 5}. Any other type first copies the paths
            // into mergeFileList and passes no range.
            if ( Type == 1 )
            {
                int[] RangeArray;
                // A null Range throws here and is caught below, leaving result false.
                RangeArray = new int[Range.size()];
                for ( int i = 0; i < Range.size(); i++ )
                {
                    RangeArray[i] = Range.get(i);
                }

                // imageList.toArray() passes the caller's paths as an Object array, and
                // mergeFileList is not touched on this path.
                result = createPDFImp(Type, imageList.toArray(), RangeArray, CreateDate);
            }
            else
            {
                mergeFileList.clear();
                mergeFileList.addAll(imageList);
                result = createPDFImp(Type, mergeFileList.toArray(), null, CreateDate);
            }
        }
        catch ( Exception e )
        {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // The key is given back only if requestKey was reached, both on success and after a
            // caught exception.
            if ( keyHeld )
            {
                AppContext.getInstance().getThreadKeyLock().giveBackKey();
            }
        }
        return result;
    }

    public static native boolean CheckPasswdImp(String curPass, String rightPass);

    public static native void PasswdReturnImp(String curPass, Object[] imageList);

    public static void returnPasswd()
    {
        PasswdReturnImp(password, mergeFileList.toArray());
    }

    /**
     * Text from the password dialog: reset to empty when the dialog opens or is cancelled, and set
     * to the trimmed input when OK is pressed.
     */
    private static String password;

    public static boolean checkPasswd(String oriPass)
    {
        // Compares the stored dialog password with the given argument in native code;
        // getStandardPassword passes the document path as that argument.
        return CheckPasswdImp(password, oriPass);
    }

    public static void getStandardPassword(final String oriPath)
    {
        // All dialog work runs on the main thread because it creates and shows views. The method
        // returns once the dialog is shown or posted, without waiting for the user.
        AppContext.getInstance().getThreadKeyLock().runOnUiThread(new Runnable() {

            public void run()
            {
                password = "";
                // Only the text after the last '/' is shown. A path with no '/' gives lastIndexOf
                // -1, so the whole string is used.
                String filename = oriPath.substring(oriPath.lastIndexOf('/') + 1);
                final FormDialog dialog = new FormDialog(AppContext.getInstance().getMainFrame().getActivity());
                String title = AppResource.getStringByName("rv_password_dialog_title", R.string.rv_password_dialog_title);
                dialog.setTitle(title);
                dialog.getPromptView().setText(filename);
                final EditText et = dialog.getInputEditText();

                et.setOnKeyListener(new View.OnKeyListener() {

                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Enter on key-down only hides the keyboard and consumes the event; it
                        // does not submit the dialog.
                        if ( (KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN) )
                        {
                            // 隐藏键盘
                            CommonUtil.hideSoftInput(v);
                            return true;
                        }
                        return false;
                    }

                });

                final Button okBtn = dialog.getOkButton();
                // OK stays disabled until the input holds a non-whitespace character; this is
                // checked on each text change.
                okBtn.setEnabled(false);
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view)
                    {
                        password = "";
                        dialog.dismiss();
                    }
                });
                et.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String txt = et.getText().toString();
                        if ( txt.toString().trim().length() == 0 )
                        {
                            okBtn.setEnabled(false);
                        }
                        else
                        {
                            okBtn.setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                    }
                });

                okBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view)
                    {
                        // isFastClick guards against repeated taps. A wrong password keeps the
                        // dialog open and shows a toast, so the user can retry.
                        if ( !CommonUtil.isFastClick() )
                        {
                            password = et.getText().toString().trim();

                            if ( checkPasswd(oriPath) )
                            {
                                dialog.dismiss();
                            }
                            else
                            {
                                AppContext.getInstance().getToastHelper().show(R.string.rv_doc_encrpty_standard_ownerpassword_failed, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    // Runs on every dismissal, whether after a correct password or a cancel, so
                    // returnPasswd is called either way; after a cancel it passes an empty
                    // password.
                    public void onDismiss(DialogInterface dialog)
                    {
                        returnPasswd();
                    }
                });

                dialog.show();

                CommonUtil.showSoftInput2(et);
                AppLogger.debug("fxdev", "password Dialog show.");
            }
        });
    }

    public static void mergeDone(boolean b, final String path)
    {
        AppLogger.debug("fxdev", "Merge PDFs Done!");
        CreatePdfModule module = (CreatePdfModule) AppContext.getInstance().getModuleByName("CreatePDFModule");
        // onMergeResult receives 1 for success and 2 for failure. Only on success is the output
        // path opened, and that happens on the main thread.
        module.onMergeResult(b ? 1 : 2);
        if ( b )
        {
            AppContext.getInstance().getThreadKeyLock().runOnUiThread(new Runnable() {

                public void run()
                {
                    AppContext.getInstance().getMainFrame().openDocument(path);
                }
            });
        }
    }

    /**
     * Creation date of the current merge, set by mergePDF before the native call.
     */
    public static String CreateDate;

    /**
     * 
     * @param listFile
     * @return result: -100 if a password is needed, 0 on success, -1 on failure
     */
    public static int mergePDF(ArrayList<FileItem> listFile)
    {
        int result;
        // The key is held for the whole method, from clearing the shared lists through the native
        // merge.
        AppContext.getInstance().getThreadKeyLock().requestKey();
        mergeFileList.clear();
        mergepasswdList.clear();
        CreateDate = PdfUtil.currentPdfDate();
        for ( FileItem item : listFile )
        {
            mergeFileList.add(item.path);
            mergepasswdList.add(item.passwd);
            LogUtil.log("fx_merge", "添加密码：***文件路径：" + item.path);
        }

        LogUtil.log("fx_merge", "调用本地进行创建pdf----是否成功呢-----1---------文件大小" + mergeFileList.size());

        // A single password entry for which the check returns true stops the merge: the method
        // returns -100, calls nothing native, and leaves the filled lists in place.
        boolean needPass = false;
        for ( String str : mergepasswdList )
        {
            if ( com.sohu.snsbridge.a.c(str) )
            {
                needPass = true;
                break;
            }
        }

        if ( needPass )
        {
            LogUtil.log("fx_merge", "执行了新的");
            result = -100;
        }
        else
        {
            LogUtil.log("fx_merge", "执行了旧的");
            // Type 2 with no range is the same call createPDF makes for non-1 types; a true result
            // maps to 0 and false to -1.
            int rmc_result = createPDFImp(2, mergeFileList.toArray(), null, CreateDate) ? 0 : -1;
            result = rmc_result;
        }
        
        AppContext.getInstance().getThreadKeyLock().giveBackKey();
        return result;
    }
}
