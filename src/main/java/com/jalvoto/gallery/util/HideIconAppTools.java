/*
 * Switches a given component of this package on or off through PackageManager, reads whether it is
 * currently enabled, and asks DevicePolicyManager whether FragmentActivityMain is an active device
 * administrator. The two-argument enable and disable overloads pass DONT_KILL_APP, and
 * setComponentEnabled picks between them from a boolean. A null context or class makes the enable
 * and disable methods do nothing and makes the enabled check report false.
 */
package com.jalvoto.gallery.util;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalvoto.gallery.FragmentActivityMain;

public class HideIconAppTools {
	/**
	 * Builds the component name from FragmentActivityMain and returns DevicePolicyManager's answer
	 * for it.
	 */
	@SuppressLint("NewApi")
	public static boolean isDeviceAdminActive(Context context) {
		ComponentName mDeviceAdmin;
		DevicePolicyManager mDPM = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdmin = new ComponentName(context, FragmentActivityMain.class);
		return mDPM.isAdminActive(mDeviceAdmin);
	}

	/**
	 * Sets the explicit ENABLED state and passes flag through unchanged as the PackageManager
	 * flags argument. With 0 the system may stop the app to apply the change, while DONT_KILL_APP
	 * keeps it running.
	 */
	public static void enableComponent(Context context, Class<?> activity,
			int flag) {
		if (context != null && activity != null) {
			final PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(
					new ComponentName(context, activity),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, flag);
		}
	}

	public static void disableComponent(Context context, Class<?> activity,
			int flag) {
		if (context != null && activity != null) {
			final PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(
					new ComponentName(context, activity),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, flag);
		}
	}

	public static void enableComponent(Context context, Class<?> activity) {
		enableComponent(context, activity, PackageManager.DONT_KILL_APP);
	}

	public static void disableComponent(Context context, Class<?> activity) {
		disableComponent(context, activity, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Any state other than an explicit DISABLED counts as enabled here, including DEFAULT.
	 */
	public static boolean isComponentEnabled(Context context, Class<?> activity) {
		if (context != null && activity != null) {
			final PackageManager pm = context.getPackageManager();
			return pm.getComponentEnabledSetting(new ComponentName(context,
					activity)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		return false;
	}

	public static void setComponentEnabled(Context context, Class<?> activity,
			boolean enabled) {
		if (enabled) {
			enableComponent(context, activity);
		} else {
			disableComponent(context, activity);
		}
	}
}
