/*
 * Shows a list of rights templates and saved custom policies, lets the user pick one, and reports
 * the choice as an RMS_PolicyPickerResult through the LoadCallback passed to show. Each show
 * overload records the preselected entry, loads custom policies from TemplateManager, builds the
 * flat items list, and then attaches the adapter and click handling. That order matters because
 * building the list reads the loaded custom policies and falls back to the default entry only when
 * nothing was preselected. Rows share per-item menuShown and infoShown flags that the adapter
 * reads on every bind, and create and edit requests go to the PickerListener.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

import java.util.ArrayList;
import java.util.List;

public class TemplatePickerView implements TemplatePicker {
	
	/**
	 * The context and the inflated root view are set at construction, so getView returns a usable
	 * view even before show runs.
	 */
	private Context context = AppContext.getInstance().getCore().getFrame().getContext();
	private ArrayList<PickerItem> templates;
	private ArrayList<PickerItem> customPolicies;
	private PickerItem noneItem;
	private PickerItem defaultItem;
	private PickerItem officeItem;
	private PickerItem customItem;
	private PickerItem selectedItem;
	private PickerListener listener;
	private LoadCallback<RMS_PolicyPickerResult> callback;
	
	private View view = View.inflate(context,AppResource.getResourceId(AppResource.R2.layout, "_30700_rms_picker_template_listview_layout", R.layout._30700_rms_picker_template_listview_layout),null);
	private ListView listView = (ListView)view.findViewById(R.id.rms_picker_template_listview);
	/**
	 * A single flat list holds header titles, fixed entries, templates and custom policies in
	 * display order. It backs the adapter and the click positions.
	 */
	private ArrayList<PickerItem> items = new ArrayList<PickerItem>();
	private ItemAdapter adapter = new ItemAdapter();

	/**
	 * The preselected template, if any, becomes selectedItem before buildItems runs, so it is not
	 * replaced by the default entry.
	 */
	@Override
	public void show(List<TemplateDescriptor> installedTemplates,TemplateDescriptor template,LoadCallback<RMS_PolicyPickerResult> callback,PickerListener listener){
		this.callback=callback;
		this.listener= listener;
		this.templates = PickerItem.fromTemplates(installedTemplates);

		selectedItem = null;

		if(template != null){ 
			selectedItem = new PickerItem(template);
		}
		
		this.loadCustomPolicies();
		this.buildItems();
		listView.setAdapter(adapter);
		this.setupItemClicks();
	}
	
	/**
	 * Works like the template overload, but preselects a custom policy. With a null policy the
	 * default entry becomes the selection.
	 */
	@Override
	public void show(List<TemplateDescriptor> installedTemplates,PolicyDescriptor policy,LoadCallback<RMS_PolicyPickerResult> callback,PickerListener listener) {
		this.callback=callback;
		this.listener= listener;
		this.templates = PickerItem.fromTemplates(installedTemplates);

		selectedItem = null;
		if(policy != null){
			selectedItem = new PickerItem(policy);
		}
		this.loadCustomPolicies();
		this.buildItems();
		listView.setAdapter(adapter);
		this.setupItemClicks();
	}
	
	/**
	 * Custom policies always sit at the end of items. Removing and then re-adding them all keeps
	 * the new entry with the others, directly after the custom header. The header is added only
	 * when it is missing, for example on the first policy. This needs show to have run first, so
	 * that customPolicies and customItem exist.
	 */
	@Override
	public void addPolicy(PolicyDescriptor customPolicy) {
		if(!this.items.contains(this.customItem)){
			this.items.add(this.customItem);
		}
		this.items.removeAll(this.customPolicies);
		this.customPolicies.add(new PickerItem(customPolicy));
		this.items.addAll(this.customPolicies);
		adapter.notifyDataSetChanged();
	}


	
	/**
	 * Entries are matched by the old policy name. Only the first match in customPolicies and the
	 * first custom match in items are renamed, and the adapter is then told to rebind.
	 */
	@Override
	public void updatePolicy(PolicyDescriptor oldCustomPolicy,PolicyDescriptor newCustomPolicy) {
		
		for(PickerItem custom:this.customPolicies){
			if (custom.name.equals(oldCustomPolicy.getName())) {
				custom.name=newCustomPolicy.getName();
				custom.description=newCustomPolicy.getDescription();
				custom.policy=newCustomPolicy;
				break;
			}
		}
		for(PickerItem item:this.items){
			if (item.isCustom() && item.name.equals(oldCustomPolicy.getName())) {
				item.name=newCustomPolicy.getName();
				item.description=newCustomPolicy.getDescription();
				item.policy=newCustomPolicy;
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View getView() {
		return this.view;
	}
	
	/**
	 * Replaces customPolicies with entries built from the templates that TemplateManager currently
	 * holds.
	 */
	private void loadCustomPolicies(){
		this.customPolicies = PickerItem.fromPolicies(TemplateManager.getInstance().getTemplates());
	}
	
	/**
	 * Each row click is ignored during a fast repeat click. The add-custom entry asks the listener
	 * to create a policy, and entries whose type is 2 ignore plain clicks.
	 */
	private void setupItemClicks(){
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if(CommonUtil.isFastClick()){
					return;
				}
				PickerItem item = items.get(position);
				if(item.isAddCustom()){
					listener.onCreatePolicy();
				}
				else{
					if(item.type != 2){
						// a click first closes any open item menu
						boolean modelChanged=false;
						for(PickerItem i:items){
							if(i.menuShown){
								modelChanged = true;
								i.menuShown = false;
							}
						}
						if(modelChanged){
							adapter.notifyDataSetChanged();
						}
						else{
							selectItem(item);
						}
					}
				}
			}
		});
	}

	/**
	 * Appends to items without clearing it first. The default and none entries come first, then
	 * the title and the templates. The custom title and the custom policies follow only when at
	 * least one custom policy exists.
	 */
	void buildItems() {
		this.noneItem = PickerItem.createNoneItem(this.context);
		this.defaultItem = PickerItem.createDefaultItem(this.context);
		this.officeItem = PickerItem.createTitle(AppResource.getStringByName("rms_picker_template_list_office_title", R.string.rms_picker_template_list_office_title));
		this.customItem = PickerItem.createTitle(AppResource.getStringByName("rms_picker_template_list_custom_title", R.string.rms_picker_template_list_custom_title));
		this.items.add(this.defaultItem);
		this.items.add(this.noneItem);
		this.items.add(this.officeItem);
		this.items.addAll(this.templates);
		if(this.customPolicies.size() != 0){
			this.items.add(this.customItem);
			this.items.addAll(this.customPolicies);
		}
		if (this.selectedItem ==  null) {
			this.selectedItem = this.defaultItem;
		}
	}
	
	/**
	 * Clears the row's flags before removing it, because the same object may be bound again
	 * elsewhere. When the last custom policy goes, the custom header is dropped too. The store
	 * removal gets a null second argument.
	 */
	private void removeCustomItem(PickerItem item){
		item.menuShown=false;
		item.infoShown=false;
		this.customPolicies.remove(item);
		this.items.remove(item);
		if(this.customPolicies.size() == 0){
			this.items.remove(this.customItem);
		}
		TemplateManager.getInstance().removeTemplate(item.policy, null);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Closes the row's menu and info before handing the policy to the listener for editing.
	 */
	private void editItem(PickerItem item){
		item.menuShown=false;
		item.infoShown=false;
		listener.onEditPolicy(item.policy);
	}

	/**
	 * Choosing the entry that is already selected does nothing: no listener call and no callback.
	 * Custom entries report their policy with type Custom. The no-template entry reports two nulls
	 * with type Template. Any other entry reports its template with type Template. selectedItem
	 * itself is not changed here.
	 */
	private void selectItem(PickerItem item) {
		if (item.isSameAs(this.selectedItem)) {
			return;
		}
		listener.onPolicyChosen();
		RMS_PolicyPickerResult result = new RMS_PolicyPickerResult();
		if (item.isCustom()) {
			result.template = null;
			result.policy = item.policy;
			result.type = RMS_PolicyPickerResult.PolicyPickerResultType.Custom;
		} else if (item.isNoTemplate()) {
			result.template = null;
			result.policy = null;
			result.type = RMS_PolicyPickerResult.PolicyPickerResultType.Template;
		} else {
			result.template = item.template;
			result.policy = null;
			result.type = RMS_PolicyPickerResult.PolicyPickerResultType.Template;
		}
		this.callback.onResult(result);
	}
	
	/**
	 * Binds items to rows. Row appearance depends on the item kind, on whether the item is the
	 * current selection, and on its info and menu flags.
	 */
	class ItemAdapter extends BaseAdapter{

		@Override
		public Object getItem(int position) {
			return this.getEntry(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public PickerItem getEntry(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycled rows keep their view holder in the tag. Because the item captured by the click
		 * listeners differs on each bind, every listener is set again each time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PickerItem item;
			ItemViewHolder holder;
			if(convertView == null){
				holder=new ItemViewHolder();
				convertView = View.inflate(TemplatePickerView.this.context,AppResource.getResourceId(AppResource.R2.layout, "_30700_rms_picker_template_listview_item", R.layout._30700_rms_picker_template_listview_item),null);
				holder.name=(TextView)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_name", R.id.rms_picker_template_item_name));
				holder.rootLayout=(RelativeLayout)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_name_rootlayout", R.id.rms_picker_template_item_name_rootlayout));
				holder.description=(TextView)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_description", R.id.rms_picker_template_item_description));
				holder.infoButton=(ImageView)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_info", R.id.rms_picker_template_info));
				holder.menuButton=(ImageView)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_menu_item", R.id.rms_picker_template_menu_item));
				holder.menuLayout=(LinearLayout)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_menu_layout", R.id.rms_picker_template_menu_layout));
                holder.deleteLayout = (LinearLayout) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_delete_layout", R.id.rms_picker_template_item_delete_layout));
                holder.editLayout = (LinearLayout) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_edit_layout", R.id.rms_picker_template_item_edit_layout));
				holder.openInfoLayout=(LinearLayout)convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_openinfo_layout", R.id.rms_picker_template_item_biginfo_layout));
                holder.cuttingLine = convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_picker_template_item_cutting_line", R.id.rms_picker_template_item_cutting_line));

                convertView.setTag(holder);
			}
			else{
				holder=(ItemViewHolder) convertView.getTag();
			}
			item=this.getEntry(position);
			holder.name.setText(item.getDisplayName());
			holder.description.setText(item.getDescription());
			holder.description.setTextColor(AppResource.getColor2("", R.color.ui_color_grey_ff9a9a9a));
			convertView.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
			
			// Title rows show only a blue name on a white, non-clickable background.
			if(item.isTitle()){
				holder.name.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
				holder.menuLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				holder.menuButton.setVisibility(View.GONE);
				holder.description.setVisibility(View.GONE);
				holder.cuttingLine.setVisibility(View.GONE);
				convertView.setClickable(false);
				convertView.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
			}
			else{
				if(item.isNoTemplate() || item.isAddCustom()){
					holder.menuLayout.setVisibility(View.GONE);
					holder.infoButton.setVisibility(View.GONE);
					holder.menuButton.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
					holder.cuttingLine.setVisibility(View.VISIBLE);
				}
				if(item.isTemplate()){
					holder.menuLayout.setVisibility(View.GONE);
					holder.infoButton.setVisibility(View.VISIBLE);
					holder.menuButton.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
					holder.cuttingLine.setVisibility(View.VISIBLE);
				}
				if(item.isCustom()){
					holder.menuLayout.setVisibility(View.GONE);
					holder.infoButton.setVisibility(View.GONE);
					holder.menuButton.setVisibility(View.VISIBLE);
					holder.description.setVisibility(View.GONE);
					holder.cuttingLine.setVisibility(View.VISIBLE);
					
				}
				

				// The selected entry is shown in yellow. The add-custom entry is also yellow while
				// the selected entry's display name is exactly "Restricted Access". All other
				// entries are grey.
				if(item.isSameAs(TemplatePickerView.this.selectedItem)){
					holder.name.setTextColor(AppResource.getColor2("ui_color_yellow_ffffba00", R.color.ui_color_yellow_ffffba00));
				}
				else if(TemplatePickerView.this.selectedItem != null && item.isAddCustom() && "Restricted Access".equals(TemplatePickerView.this.selectedItem.getDisplayName())){
					holder.name.setTextColor(AppResource.getColor2("ui_color_yellow_ffffba00", R.color.ui_color_yellow_ffffba00));
				}
				else{
					holder.name.setTextColor(AppResource.getColor2("ui_color_grey_ff212121", R.color.ui_color_grey_ff212121));
				}
				if(item.infoShown){
					holder.description.setVisibility(View.VISIBLE);
				}
				else{
					holder.description.setVisibility(View.GONE);
				}
				if(item.menuShown){
					holder.menuLayout.setVisibility(View.VISIBLE);
				}
				else{
					holder.menuLayout.setVisibility(View.GONE);
				}
				
				holder.infoButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(CommonUtil.isFastClick()){
							return;
						}
						showInfo(item);
					}
				});
				
				holder.menuButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(CommonUtil.isFastClick()){
							return;
						}
						showMenu(item);
					}
				});
				
				holder.editLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtil.isFastClick()) {
							return;
						}
						editItem(item);
					}
				});

                holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtil.isFastClick()) {
                            return;
                        }
                        removeCustomItem(item);
                    }
                });

				// Closes the menu and opens the description in one step. showInfo then rebinds
				// once.
				holder.openInfoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtil.isFastClick()) {
							return;
						}
						item.menuShown = false;
						showInfo(item);
					}
				});



			}
			return convertView;
		}

        /**
         * Only one row can have its description open at a time: all flags are cleared before the
         * chosen one is set.
         */
        private void showInfo(PickerItem item) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).infoShown=false;
            }
            item.infoShown=true;
            notifyDataSetChanged();
        }

        /**
         * Only one row can have its menu open at a time. An open menu also makes the next row
         * click only close it.
         */
        private void showMenu(PickerItem item) {
            for (PickerItem i:items) {
                i.menuShown=false;
            }
            item.menuShown=true;
            notifyDataSetChanged();
        }
	}
	
	/**
	 * Caches the subviews of a row so that recycled rows skip the findViewById lookups. rootLayout
	 * is filled in but never read here.
	 */
	static class ItemViewHolder{
		TextView name;
		RelativeLayout rootLayout;
		TextView description;
		ImageView infoButton;
		ImageView menuButton;
		LinearLayout menuLayout;
		LinearLayout editLayout;
		LinearLayout deleteLayout;
		LinearLayout openInfoLayout;
		View cuttingLine;
	}
}
