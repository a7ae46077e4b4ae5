/*
 * Defines what a home screen host offers to its modules. It gives access to the activity, context
 * and navigator, and it registers toolbar and content items. It also records modules, toggles
 * their visibility and mounts the active module's view. AdFoxitModule relies on this contract: it
 * registers and removes itself through addModule and removeModule in its load and unload methods.
 * It also uses getActivity as the owner of its dialogs and share requests.
 */
package com.ralderia.home;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.event.UiEventListener;

/**提供给 {@link HomeModule} 模块拼装Home视图的接口：<strong>ContentView与ToolbarView</strong>.
 */
public interface HomeHost {
	/**获取当前Activity实例*/
    public FragmentActivity getActivity();

	/**获取当前Activity的Context*/
    public Context getContext();
	
	/**获取当前模块处理的事件代理实例*/
    public HomeNavigator getHomeNavigator();
	
	/**设置UI事件监听器*/
    public void setUiListener(UiEventListener uiListener);
	/**把一个顶部的toolbarItem加到根视图*/
    public boolean addToolbarItem(ActivityListener item);
	/**从根视图中移除toolbarItem*/
    public boolean removeToolbarItem(ActivityListener item);
	/**把一个内容子项视图加到根视图*/
    public boolean addContentItem(LifecycleListener item);
	/**从根视图中移除contentItem*/
    public boolean removeContentItem(LifecycleListener item);

	/**配置一个模块.*/
    public boolean addModule(HomeModule module);

	/**移除一个模块，从配置中去除.*/
    public boolean removeModule(HomeModule module);

	/**判断一个模块name是否已经配置*/
    public boolean hasModule(String name);

	/**显示或隐藏一个模块.*/
    public boolean setModuleFlag(String name, boolean show);

	/**显示一个模块，即把一个模块的视图挂载到根view上.*/
    public void setActiveModule(HomeModule module);

	/**刷新显示.*/
    public void refresh();

	/**获取当前正在显示的模块*/
    public HomeModule getActiveModule();
    
    public boolean isVisible();
    
    public void onReady();
	/**
	 * Each getter returns a single listener, typed like the parameters of addContentItem and
	 * addToolbarItem, not a collection.
	 */
	public LifecycleListener getContentItems();
	public ActivityListener getToolbarItems();
}
