/*
 * Opens another application for the caller: it asks the package manager for the launch intent of
 * the trimmed bundle id and, when there is none, falls back to viewing the link. When nothing can
 * handle the intent, the failure is swallowed and logged only while Cocos2dx logging is on.
 */
package com.privotec.mobile.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
 * Opens another application: the installed one when there is one, else its link (a store page)
 */
@Singleton
public class AppLauncherService {

	@Inject
	private ApplicationService applicationService;

	public void OpenAppImpl(String bundleId, String link) {
		Context context = applicationService.getContext();
		Intent intent = null;
		if (bundleId != null && bundleId.trim().length() > 0) {
			intent = context.getPackageManager().getLaunchIntentForPackage(bundleId.trim());
		}
		if (intent == null) {
			if (link == null) {
				return;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		// The context is the injected one and not an activity, so starting an activity from it
		// needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("AppLauncherService - nothing can open " + link);
			}
		}
	}
}
