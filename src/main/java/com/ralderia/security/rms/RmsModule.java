package com.ralderia.security.rms;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.ShareTheme;
import com.ralderia.resource.PanelResources;
import com.ralderia.security.rms.template.LoadCallback;
import com.ralderia.security.rms.template.OptionGroup;
import com.ralderia.security.rms.template.OptionItem;
import com.ralderia.security.rms.template.PickerListener;
import com.ralderia.security.rms.template.PolicyInfo;
import com.ralderia.security.rms.template.RMS_PolicyPickerResult;
import com.ralderia.security.rms.template.RightsGroup;
import com.ralderia.security.rms.template.TemplateManager;
import com.ralderia.security.rms.template.TemplatePicker;
import com.ralderia.security.rms.template.TemplatePickerView;
import com.ralderia.security.rms.template.TemplateStore;
import com.ralderia.security.rms.template.WatermarkTemplate;
import com.ralderia.security.rms.watermark.WatermarkFragment;
import com.ralderia.security.rms.watermark.WatermarkSettings;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.menu.MenuItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MoreMenu;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * RMS protection from the reader's More menu ("Protect" group 3): the template picker lists the
 * organisation's templates (none: no RMS server can be reached) and TemplateManager's custom
 * policies. A custom policy is made and edited here: who may read or edit it, what readers may do,
 * when it expires, and its watermark (on the watermark screen); TemplateManager keeps it. The
 * protection chosen is kept for the next time; protecting the document with it needs the RMS
 * service, so it stops there.
 */
public class RmsModule implements AppModule, PickerListener {
    private MenuItem protectItem;
    private TemplatePicker picker;
    private Dialog pickerDialog;
    private PolicyDescriptor chosen;

    @Override
    public String getName() {
        return "RmsModule";
    }

    @Override
    public boolean loadModule() {
        protectItem = new MenuItem(AppContext.getInstance().getContext(), 1,
                AppResource.getString("rms_menu_protect", R.string.rms_menu_protect), null, 0, new MenuItemClickListener() {
                    @Override
                    public void onClick(MenuItem item) {
                        AppContext.getInstance().getReader().getMainFrame().getMorePopup().dismiss();
                        showPicker();
                    }
                });
        MoreMenu menu = AppContext.getInstance().getReader().getMainFrame().getMoreMenu();
        if (menu.getGroup(3) == null) {
            menu.addGroup(new MenuGroup(AppContext.getInstance().getContext(), 3, PanelResources.getTitle(3)));
        }
        menu.addItem(3, protectItem);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppContext.getInstance().getReader().getMainFrame().getMoreMenu().removeItem(3, 1);
        return true;
    }

    private static FragmentActivity activity() {
        return (FragmentActivity) AppContext.getInstance().getReader().getMainFrame().getActivity();
    }

    /** The picker, once TemplateManager has read the custom policies. */
    private void showPicker() {
        TemplateManager.getInstance().loadTemplates(new LoadCallback() {
            @Override
            public void onResult(Object result) {
                AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picker = new TemplatePickerView();
                        picker.show(new ArrayList<TemplateDescriptor>(), chosen, new LoadCallback<RMS_PolicyPickerResult>() {
                            @Override
                            public void onResult(RMS_PolicyPickerResult result) {
                                chosen = result.policy;
                                AppContext.getInstance().getToastManager().show(activity().getString(R.string.rms_protect_unavailable));
                            }
                        }, RmsModule.this);
                        pickerDialog = new Dialog(activity(), ShareTheme.getDialogTheme());
                        pickerDialog.setContentView(picker.getView());
                        pickerDialog.show();
                    }
                });
            }
        });
    }

    @Override
    public void onCreatePolicy() {
        edit(null);
    }

    @Override
    public void onEditPolicy(PolicyDescriptor policy) {
        edit(policy);
    }

    @Override
    public void onPolicyChosen() {
        pickerDialog.dismiss();
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    private static CheckBox check(View view, int id) {
        return (CheckBox) view.findViewById(id);
    }

    private static ArrayList<String> users(View view, int id) {
        ArrayList<String> users = new ArrayList<String>(Arrays.asList(text(view, id).getText().toString().trim().split("[,;\\s]+")));
        users.remove("");
        return users;
    }

    /** The policy's rights, expiry and watermark (a new policy when null), made anew by TemplateManager on OK. */
    private void edit(final PolicyDescriptor policy) {
        final TemplateStore store = TemplateManager.getInstance();
        final Dialog dialog = new Dialog(activity(), ShareTheme.getDialogTheme());
        final View view = View.inflate(activity(), R.layout.rms_policy_edit, null);
        final WatermarkSettings watermark = store.getWatermark(policy);
        if (policy != null) {
            text(view, R.id.rms_policy_name).setText(policy.getName());
            text(view, R.id.rms_policy_description).setText(policy.getDescription());
            text(view, R.id.rms_policy_viewers).setText(TextUtils.join(", ", store.getViewUsers(policy)));
            text(view, R.id.rms_policy_editors).setText(TextUtils.join(", ", store.getEditorUsers(policy)));
            check(view, R.id.rms_policy_copy).setChecked(store.canExtract(policy));
            check(view, R.id.rms_policy_comment).setChecked(store.canComment(policy));
            check(view, R.id.rms_policy_print).setChecked(store.canPrint(policy));
            check(view, R.id.rms_policy_expires).setChecked(store.hasExpiry(policy));
            text(view, R.id.rms_policy_expiry_date).setText(store.getExpiryDateText(policy));
            text(view, R.id.rms_policy_expiry_time).setText(store.getExpiryTimeText(policy));
            check(view, R.id.rms_policy_watermark).setChecked(store.hasWatermark(policy));
        }
        view.findViewById(R.id.rms_policy_watermark_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.isEmpty(watermark.getName())) {
                    String name = text(view, R.id.rms_policy_name).getText().toString();
                    watermark.setName(CommonUtil.isEmpty(name) ? activity().getString(R.string.rms_policy_watermark) : name);
                }
                editWatermark(dialog, watermark, policy);
            }
        });
        view.findViewById(R.id.rms_policy_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String name = text(view, R.id.rms_policy_name).getText().toString();
                final String description = text(view, R.id.rms_policy_description).getText().toString();
                if (CommonUtil.isEmpty(watermark.getName())) {
                    watermark.setName(name);
                }
                ArrayList<OptionItem> expiry = new ArrayList<OptionItem>(Arrays.asList(
                        new OptionItem(OptionItem.DATE, text(view, R.id.rms_policy_expiry_date).getText().toString()),
                        new OptionItem(OptionItem.TIME, text(view, R.id.rms_policy_expiry_time).getText().toString())));
                final PolicyInfo info = new PolicyInfo(
                        new PolicyInfo.RightsInfo(new ArrayList<RightsGroup>(Arrays.asList(
                                new RightsGroup(1, users(view, R.id.rms_policy_viewers)),
                                new RightsGroup(2, users(view, R.id.rms_policy_editors)),
                                new RightsGroup(4, policy != null ? store.getOwnerUsers(policy) : new ArrayList<String>())))),
                        new PolicyInfo.OptionsInfo(new ArrayList<OptionGroup>(Arrays.asList(
                                new OptionGroup("MORE_OPTIONS_GROUP_COPY_ID", check(view, R.id.rms_policy_copy).isChecked(), "", null),
                                new OptionGroup("MORE_OPTIONS_GROUP_COMMENT_ID", check(view, R.id.rms_policy_comment).isChecked(), "", null),
                                new OptionGroup("MORE_OPTIONS_GROUP_PRINT_ID", check(view, R.id.rms_policy_print).isChecked(), "", null),
                                new OptionGroup("MORE_OPTIONS_GROUP_EXPIRES_ID", check(view, R.id.rms_policy_expires).isChecked(), "", expiry),
                                new OptionGroup("MORE_OPTIONS_GROUP_REQUST_ID", true, policy != null ? store.getReferrer(policy) : null, null),
                                new OptionGroup("MORE_OPTIONS_GROUP_WATERMARK_ID", check(view, R.id.rms_policy_watermark).isChecked(), "", null))),
                                watermark));
                if (policy == null) {
                    picker.addPolicy(store.createDescriptor(name, description, info));
                    return;
                }
                // the old policy and its file go first, so that the new one (perhaps of the same name) is kept
                store.removeTemplate(policy, new LoadCallback() {
                    @Override
                    public void onResult(Object result) {
                        AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                picker.updatePolicy(policy, store.createDescriptor(name, description, info));
                            }
                        });
                    }
                });
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /** The watermark screen over the document, in the reader's screen under its property bar, the picker and the editor hidden; both come back when it is left (Back). */
    private void editWatermark(final Dialog editor, WatermarkSettings watermark, PolicyDescriptor policy) {
        WatermarkFragment fragment = new WatermarkFragment();
        fragment.setWatermarkData(watermark);
        fragment.setTemplate(new WatermarkTemplate(policy));
        final FragmentManager fragments = activity().getSupportFragmentManager();
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragments.getBackStackEntryCount() == 0) {
                    fragments.removeOnBackStackChangedListener(this);
                    pickerDialog.show();
                    editor.show();
                }
            }
        });
        editor.hide();
        pickerDialog.hide();
        fragments.beginTransaction().add(R.id.rd_screen, fragment).addToBackStack(null).commit();
    }
}
