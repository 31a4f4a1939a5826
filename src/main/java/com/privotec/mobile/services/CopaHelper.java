/*
 * Decides whether the device's default time zone is one of a fixed list of US zone IDs.
 * ConfigurationService uses that answer to add the US variant configs. writeAnalitics reports the
 * zone ID to analytics under one of two events, chosen by the same list.
 */
package com.privotec.mobile.services;

import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CopaHelper {

    /**
     * Static and shared by all instances. Each constructor call appends the same 30 IDs again, so
     * entries repeat, but the repeats do not change what contains returns.
     */
    static List<String> UsTimeZoneList = new ArrayList<String>();

    public CopaHelper()
    {
        UsTimeZoneList.add("America/New_York");
        UsTimeZoneList.add("America/Detroit");
        UsTimeZoneList.add("America/Kentucky/Louisville");
        UsTimeZoneList.add("America/Kentucky/Monticello");
        UsTimeZoneList.add("America/Indiana/Indianapolis");
        UsTimeZoneList.add("America/Indiana/Vincennes");
        UsTimeZoneList.add("America/Indiana/Winamac");
        UsTimeZoneList.add("America/Indiana/Marengo");
        UsTimeZoneList.add("America/Indiana/Petersburg");
        UsTimeZoneList.add("America/Indiana/Vevay");
        UsTimeZoneList.add("America/Chicago");
        UsTimeZoneList.add("America/Indiana/Tell_City");
        UsTimeZoneList.add("America/Indiana/Knox");
        UsTimeZoneList.add("America/Menominee");
        UsTimeZoneList.add("America/North_Dakota/Center");
        UsTimeZoneList.add("America/North_Dakota/New_Salem");
        UsTimeZoneList.add("America/North_Dakota/Beulah");
        UsTimeZoneList.add("America/Denver");
        UsTimeZoneList.add("America/Boise");
        UsTimeZoneList.add("America/Shiprock");
        UsTimeZoneList.add("America/Phoenix");
        UsTimeZoneList.add("America/Los_Angeles");
        UsTimeZoneList.add("America/Anchorage");
        UsTimeZoneList.add("America/Juneau");
        UsTimeZoneList.add("America/Sitka");
        UsTimeZoneList.add("America/Yakutat");
        UsTimeZoneList.add("America/Nome");
        UsTimeZoneList.add("America/Adak");
        UsTimeZoneList.add("America/Metlakatla");
        UsTimeZoneList.add("Pacific/Honolulu");
    }

    /**
     * The match is exact on the zone ID string. An alias that is not in the list, such as
     * "US/Eastern", gives false.
     */
    public boolean isUS(){
        TimeZone tz = TimeZone.getDefault();
        return UsTimeZoneList.contains(tz.getID());
    }

    /**
     * Logs nothing when the injector returns no AnalyticsService. Otherwise the same exact-ID test
     * as isUS picks the US event or the general one, and the zone ID is the parameter in both
     * cases.
     */
    public void writeAnalitics() {
        TimeZone tz = TimeZone.getDefault();
        AnalyticsService analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
        if (analyticsService != null) {
            if(UsTimeZoneList.contains(tz.getID())) {
                analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TIMEZONE_US, AnalyticsService.FLURRY_PARAM_ZONE, tz.getID(), false);
            } else {
                analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TIMEZONE, AnalyticsService.FLURRY_PARAM_ZONE, tz.getID(), false);
            }
        }
    }
}
