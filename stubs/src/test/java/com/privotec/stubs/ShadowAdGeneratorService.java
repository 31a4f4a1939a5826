/*
 * Stand-in for the native game's house-ad source (AdGeneratorService.getHouseAd): fills the service's
 * current house ad with the one the game offers (NativeGame.HOUSE_AD_*), none by default.
 */
package com.privotec.stubs;

import com.privotec.mobile.services.AdGeneratorService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AdGeneratorService.class)
public class ShadowAdGeneratorService {

    @RealObject
    private AdGeneratorService service;

    @Implementation
    protected void getHouseAd() {
        ReflectionHelpers.setField(AdGeneratorService.class, service, "mCurrentHouseAdPath", NativeGame.HOUSE_AD_IMAGE);
        ReflectionHelpers.setField(AdGeneratorService.class, service, "mCurrentHouseAdLink", NativeGame.HOUSE_AD_LINK);
        ReflectionHelpers.setField(AdGeneratorService.class, service, "mCurrentHouseAdBundleId", NativeGame.HOUSE_AD_BUNDLE_ID);
    }
}
