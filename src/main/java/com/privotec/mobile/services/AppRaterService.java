/*
 * Decides when to offer a store rating prompt and builds that prompt. setMainActivity must run
 * first, because it fills the activity, handler and service fields that the other methods read,
 * and it counts a launch without prompting. start counts a launch and, when the conditions pass,
 * sends message 4 to the main-thread handler. The static showRateDialog reads the static text and
 * package fields set by setParams and setTextParams. Persistent state lives in the "apprater"
 * shared preferences: launch count, first-launch date, remind date and the rated flag, which the
 * dialog's rate button writes and the conditions check reads.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class AppRaterService
{
	/**
	 * Static, so these are shared by every instance and by the static methods
	 * ratingConditionsHaveBeenMetImpl and showRateDialog.
	 */
	private static Handler mMainThreadHandler = null;
	private static ApplicationService mApplicationService;	

    private static String mAppTitle;
    private static String mAppMessage;
    private static String mAppRateButton;
    private static String mAppLaterButton;
    private static boolean mRateAlways = false;
    private static ConfigurationService mConfigurationService;     

    /**
     * These defaults hold until setParams passes a value other than -1. The day values are doubles
     * and are turned into milliseconds in the check, so fractions work: 0.5 days gives 43,200,000
     * ms.
     */
    private static double mDaysUntilPrompt = 3;
    private static int mLaunchesUntilPrompt = 3;
    private static double mDaysBeforeReminding = 3;

    private static String mAppPackageName = "";
	
	/**
	 * Null until setMainActivity runs. app_launched and ratingConditionsHaveBeenMet dereference
	 * it, so they need that call first.
	 */
	Activity mainActivity = null;
	
	public AppRaterService() {		
	}
	
	public void setMainActivity(Activity activity, Handler mainThreadHandler, ApplicationService applicationService, 
			ConfigurationService configurationService) {
		mainActivity = activity;
		mMainThreadHandler = mainThreadHandler;
		mApplicationService = applicationService;
		mConfigurationService = configurationService;
		
		// On a first run this only stamps the first-launch date, since that check returns false
		// before any dialog could be requested.
		app_launched(false);
	}

    public void setRateAlways(boolean rateAlways)
    {
        mRateAlways = rateAlways;
    }

    /**
     * -1 in any numeric argument keeps the current value. appLink is appended to the store URLs in
     * showRateDialog.
     */
    public void setParams(String appLink, double daysUntilPrompt, int launchesUntilPrompt, double timeBeforeReminding)
    {
        mAppPackageName = appLink;

        if(daysUntilPrompt != -1)
        {
            mDaysUntilPrompt = daysUntilPrompt;
        }

        if(launchesUntilPrompt != -1)
        {
            mLaunchesUntilPrompt = launchesUntilPrompt;
        }

        if(timeBeforeReminding != -1)
        {
            mDaysBeforeReminding = timeBeforeReminding;
        }
    }

    public void setTextParams(String message, String title, String rateButton, String laterButton)
    {
        mAppTitle = title;
        mAppMessage = message;
        mAppRateButton = rateButton;
        mAppLaterButton = laterButton;
    }

    public void start()
    {
        if(Cocos2dxActivity.LOG_ENABLE)
        {
            System.out.println("In start of App Rater");
        }

        app_launched(true);
    }

    /**
     * Every call counts as a launch. With show false, as when called from setMainActivity, the
     * counters and dates still advance but no dialog is requested, and the prompt stays due.
     */
    public void app_launched(boolean show)
    {
        // Mode 0 is Context.MODE_PRIVATE. The dialog's click handler opens the same "apprater"
        // file, so the rated flag it writes is seen here.
        SharedPreferences prefs = mainActivity.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // When the conditions pass and the dialog is requested, the launch count is reset and the
        // remind date is set to now, so the next prompt waits for both the launch threshold and
        // the reminding period again.
        if(ratingConditionsHaveBeenMetImpl(prefs, editor, false) == true)
        {
            if(show)
            {
                editor.putLong("launch_count", 0);
                long current_date = System.currentTimeMillis();
                editor.putLong("remaind_me_date", current_date);


                // what is set to 4 to tag the request for the handler passed to setMainActivity.
                Message message = new Message();
                message.what = 4;

                mMainThreadHandler.sendMessage(message);
            }
        }

        // Commit runs on every path, so the incremented launch count and any first-launch date
        // written by the check are saved even when no prompt is due.
        editor.commit();
    }

    /**
     * Read-only probe. readOnly true keeps the editor unwritten and nothing is committed, yet the
     * tested launch count is still the stored count plus one.
     */
    public boolean ratingConditionsHaveBeenMet()
    {
        SharedPreferences prefs = mainActivity.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        return ratingConditionsHaveBeenMetImpl(prefs, editor, true);
    }

    /**
     * Checks run in this order: network, rate-always, first-launch date, days since first launch,
     * launch count, rated flag, remind period. The first failure returns false. With the defaults,
     * a launch more than 3 days after the first, with a stored count of 2, gives launch_count 3,
     * which meets the threshold of 3.
     */
    public static boolean ratingConditionsHaveBeenMetImpl(final SharedPreferences prefs, final SharedPreferences.Editor editor, boolean readOnly)
    {
        // The +1 counts the current launch. It is written only when not read-only.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        if(readOnly == false)
        {
            editor.putLong("launch_count", launch_count);
        }

        /*Check if there's network*/
        ConnectivityManager manager = (ConnectivityManager) mApplicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        // With no active network there is no prompt, and this check comes before mRateAlways, so
        // rate-always cannot override it.
        if (netInfo == null)
        {
            return false;
        }

        if (mRateAlways)
        {
            return true;
        } else
            {
            /* Get date of first launch */

                Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
                // 0 means no date was ever recorded. That call stamps the date (unless read-only)
                // and never prompts.
                if (date_firstLaunch == 0) {
                    if (readOnly == false) {
                        editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    }
                    return false;
                }



            /* Wait at least n days before opening app rater dialog*/

                if (System.currentTimeMillis() < (date_firstLaunch + mDaysUntilPrompt * 24 * 60 * 60 * 1000)) {
                    // The days-to-milliseconds product is computed in double because
                    // mDaysUntilPrompt is a double, so large day counts don't overflow int.
                    return false;
                }

            /* Wait at least n launches before opening*/

                if (launch_count < mLaunchesUntilPrompt) {
                    return false;
                }

            /* Has Rated in previous launch*/

                if (prefs.getBoolean("already_rated_this_app", false))
                {

                    return false;
                }


            /*Has Remind me later */

                Long date_remaind_me_date = prefs.getLong("remaind_me_date", 0);
                // A zero remind date means no prompt has been requested yet, so the reminding
                // period is skipped. app_launched sets it whenever it requests the dialog.
                if (date_remaind_me_date != 0) {
                    if (System.currentTimeMillis() < (date_remaind_me_date + mDaysBeforeReminding * 24 * 60 * 60 * 1000)) {
                        return false;
                    }
                }

                return true;
            }
    }

    /**
     * Builds the dialog in code, with the message stacked above a rate button and a later button.
     * The text fields stay null until setTextParams runs.
     */
    public static void showRateDialog(final Context mContext, final AppLauncherService appLauncherService) {
        if (mAppPackageName == null) {
            return;
        }

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(mAppTitle);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(mAppMessage);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(mAppRateButton);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rated flag is saved before any store page opens, so later checks return
                // false even when no URL ends up opened.
                SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("already_rated_this_app", true);
                    editor.commit();
                }

                // The "store" setting picks the URL and analytics event. A value other than
                // "google" or "amazon" leaves both null, and the click then only closes the
                // dialog.
                String store = mConfigurationService.get("store");

                if (store != null) {
                    AnalyticsService analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);

                    String appUrl = null;
                    String storeFlurry = null;
                    if (store.equals("google")) {
                        appUrl = "https://play.google.com/store/apps/details?id=" + mAppPackageName;
                        storeFlurry = AnalyticsService.FLURRY_EVENT_APP_RATER_GOOGLE;
                    } else if (store.equals("amazon")) {
                        appUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + mAppPackageName;
                        storeFlurry = AnalyticsService.FLURRY_EVENT_APP_RATER_AMAZON;
                    }

                    if (appUrl != null && storeFlurry != null) {
                        ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
                        // The store page opens and the event is logged only when
                        // displayGateBeforeRateUs returns true.
                        if (actionUtilsWrapperJni.displayGateBeforeRateUs(appUrl)) {
                            appLauncherService.OpenAppImpl(" ", appUrl);
                            analyticsService.logEventWithParam(storeFlurry, AnalyticsService.FLURRY_PARAM_APP_NAME, mAppPackageName, false);
                        }
                    }
                }

                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(mAppLaterButton);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only dismisses and writes nothing. The remind date set when the prompt was
                // requested decides when it can reappear.
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        dialog.setContentView(ll);
        dialog.show();
    }
	

	

}
