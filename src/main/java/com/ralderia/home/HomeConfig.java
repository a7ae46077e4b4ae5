/*
 * Holds the home screen's shared switches and its preference keys. The public static show flags
 * can be read and changed by any caller, and the key methods give the names under which home state
 * is stored. cloudStateKey and newTaskKey ask AccountManager on every call, so the key they return
 * follows the account type at the moment of the call.
 */
package com.ralderia.home;

import com.ralderia.module.connectpdf.account.AccountManager;

/**
 *  {@link com.ralderia.home} 模块的配置.
 *<ul>
 * <li>相关子模块的<strong>true==显示,false==不显示</strong>.</li>
 *</ul>
 */
public class HomeConfig {
	//flags for showing home sub modules.
	public static boolean showAds = true;
	public static boolean showHomeTips = true;
	public static boolean showRecent = true;
	public static boolean showCloud = true;
	public static boolean showNotice = true;
	public static boolean showTasks = true;
	public static boolean showBanner = true;

	/**有多个帐号时，分别记录默认帐号*/
	public static String defaultEmailAddress = "default_email";
	public static String foxitNetEmailAddress = "foxitnet_default_email";


	/**
	 * Returns the plain key unless AccountManager reports the second account type; in that case a
	 * prefixed key keeps that account's value apart from the default one.
	 */
	public static String cloudStateKey(){
		
		if (!AccountManager.getInstance().isFoxitNetAccount()) {
			return "foxitcloudstate";
		}else{
			return "foxitnet_foxitcloudstate";
		}

	}

	/**
	 * Uses the same account split as cloudStateKey, for the new-task marker.
	 */
	public static String newTaskKey(){
		
		if (!AccountManager.getInstance().isFoxitNetAccount()) {
			return "havenewtask";
		}else{
			return "foxitnet_havenewtask";
		}

	}

	/** The settings group of the home screen's state. */
	public static String getPreferenceName() {
		return "home";
	}

	public static String stateTypeKey(){
		
		return "statetype";

	}

	public static String emailKey(){
		
		return "email";

	}

	public static String defaultEmailKey() {

		return "default_email";
	}

}
