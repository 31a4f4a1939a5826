/*
 * Holds the app's configuration as one JSONObject: it is parsed from a bundled config.json asset,
 * or a language-specific copy when the preferred language is not English, and then overlaid with
 * JSON files cached in the app's cache directory. Most getters read keys under a shared lock and
 * return null or a default when a key is absent. loadExteranlConfigFiles clears the completion
 * flags and asks S3Service to download the global file, the specific file and, for US time zones,
 * their US variants. fileLoaded and fileDoesNotExists take each outcome, set the matching flag and
 * call updateConfig. Once the required flags are all set, updateConfig rebuilds the object, starts
 * AppsFlyer, posts messages to the activity's handler and requests the promotion file, which a
 * later callback merges last.
 */
package com.privotec.mobile.services;

import android.content.res.AssetManager;
import android.os.Message;

import com.appsflyer.AppsFlyerLib;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ConfigurationService {

    /**
     * Static, so every instance shares it; initAppsflyer passes whatever it holds, which is null
     * until setMainActivity runs.
     */
    public static Cocos2dxActivity mainActivity=null;

    @Inject
    private ApplicationService applicationService;
    @Inject
    private LanguageService languageService;

    public void setMainActivity(Cocos2dxActivity mainActivityIn){
        mainActivity=mainActivityIn;
    }


    /**
     * Asset name of the bundled config; for a non-English language it is also looked up under
     * "language/<lang>/".
     */
    protected String localConfigFilePath = "config.json";
    /**
     * These names serve twice: appended to cacheDir they give the local cached copy, and appended
     * to the S3 config path they give the remote name the callbacks match. The leading slash
     * supplies the separator in both cases.
     */
    protected String globalExternalConfigFilePath = "/globalExternalConfig.json";
    protected String specificExternalConfigFilePath = "/specificExternalConfig.json";
    protected String globalExternalConfigFilePathUS = "/globalExternalConfigUS.json";
    protected String specificExternalConfigFilePathUS = "/specificExternalConfigUS.json";
    protected String promotionFilePath = "/promotion.json";
    /**
     * Stays null until addLocalConfigFile parses a file. Remote files are merged into it in the
     * order addRemoteConfigFiles uses, so a later file overwrites keys from an earlier one.
     */
    protected JSONObject jObj;

    /**
     * Set by the callbacks when a download succeeds or the file is absent remotely. updateConfig
     * needs the first two, or all four when US is true.
     */
    boolean gotGlobalExternalConfig = false;
    boolean gotSpecificExternalConfig = false;
    boolean gotGlobalExternalConfigUS = false;
    boolean gotSpecificExternalConfigUS = false;
    /**
     * Set once updateConfig finds every required flag; loadExteranlConfigFiles clears it again.
     */
    boolean gotAllConfigs = false;

    protected String cacheDir = null;
    /**
     * While true the callbacks act; it turns false once the promotion file is handled, and from
     * then on every callback is ignored until loadExteranlConfigFiles sets it back.
     */
    boolean observe = true;

    /**
     * Makes initAppsflyer set the key and send tracking at most once per instance.
     */
    boolean mAppsFlyerStarted = false;

    /**
     * True when the default time zone is in CopaHelper's list. It decides whether the US variant
     * files are downloaded, merged and required.
     */
    private boolean US = true;

    /**
     * Guards jObj in most accessors and in updateConfig's rebuild; isInAppPurchaseDebug,
     * isLazyLoading, loadAndAddToMap and getAdsConfig touch jObj without it.
     */
    private final Object syncObject = new Object();

    /**
     * Returns null for a missing key instead of throwing, so callers must check for null.
     */
    public String get(String key) {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString(key);
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    /**
     * Any JSONException from put is swallowed, so a failed write leaves the object unchanged
     * without a signal.
     */
    public void set(String key, String value) {
        synchronized (syncObject) {
            try {
                jObj.put(key, value);
            } catch (JSONException ignored) {}
        }
    }

    public String getApplicationLink() {
        synchronized (syncObject) {
            String finalAppLink = null;

            // Compute app link from config.json
            String store = get("store");
            RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
            String appLink = repositoryService.getBundleID();
            if (store != null && appLink != null) {

                if (store.equals("google")) {
                    finalAppLink = "https://play.google.com/store/apps/details?id=" + appLink;
                } else if (store.equals("amazon")) {
                    finalAppLink = "http://www.amazon.com/gp/mas/dl/android?p=" + appLink;
                }
            }
            return finalAppLink;
        }
    }

    public String getRootArtifactFQN() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("rootArtifactFQN");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    /**
     * Falls back to "com.privotec.config" when the key is absent. The callbacks rely on this value
     * to build the paths they match.
     */
    public String getS3ConfigPath() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("s3ConfigPath");
            } catch (JSONException e) {
                value = "com.privotec.config";
            }
            return value;
        }
    }

    public String getS3BucketName() {
        synchronized (syncObject) {
            String s3BucketName = null;
            try {
                s3BucketName = jObj.getString("s3BucketName");
            } catch (JSONException ignored) {
            }

            // A bucket name containing this prefix gets "android.<store>." inserted after the
            // first 26 characters. For example, "com.privotec.books.content.abc" with store
            // "google" becomes "com.privotec.books.content.android.google.abc". A missing store
            // defaults to "google".
            final String prefixStr = "com.privotec.books.content.";
            if (s3BucketName != null && s3BucketName.contains(prefixStr)) {
                String storeName = get("store");
                if(storeName == null) {
                    if (Cocos2dxActivity.LOG_ENABLE) {
                        System.out.println("ERROR - Configuration services: cannot find store");
                    }
                    storeName = "google";
                }
                // we should change the name of the bucket
                int breakIndex = prefixStr.length();
                String prefix = s3BucketName.substring(0, breakIndex);
                String suffix = s3BucketName.substring(breakIndex);
                s3BucketName = prefix + "android."+ storeName +"."+suffix;
            }
            return s3BucketName;
        }
    }

    public String getS3Endpoint() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("s3Endpoint");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    public String getCdnEndpoint() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("cdnEndpoint");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    public String getAwsAccessKey() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("awsAccessKey");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    /**
     * Returns a new string with only the character at pos replaced. A pos outside 0 to length
     * minus 1 makes setCharAt throw IndexOutOfBoundsException.
     */
    static public String replaceCharAt(String s, int pos, char c) {
        StringBuffer buf = new StringBuffer( s );
        buf.setCharAt( pos, c );
        return buf.toString( );
    }

    /**
     * When "encrypted" is "1", the stored value has the letter case flipped at indexes 1, 3, 5 and
     * 8, and the result is returned. Characters that are not letters come back unchanged, because
     * case conversion leaves them alone. A null or empty value is returned as is. A non-empty
     * value shorter than 9 characters makes charAt throw StringIndexOutOfBoundsException.
     */
    public String getAwsSecretKey() {
        synchronized (syncObject) {
            boolean encrypted = false;
            try {
                // A missing key or any value other than "1" leaves the key to be returned as
                // stored.
                if (jObj.getString("encrypted").equals("1")) {
                    encrypted = true;
                }
            } catch (JSONException ignored) {
            }

            String awsSecretKey = null;
            if (encrypted) {
                try {
                    awsSecretKey = jObj.getString("awsSecretKey");
                } catch (JSONException ignored) {
                }

                if (awsSecretKey == null || awsSecretKey.isEmpty())
                    return awsSecretKey;

                // decrypt 4 chars in secret key
                if (Character.isUpperCase(awsSecretKey.charAt(1)))
                    awsSecretKey = replaceCharAt(awsSecretKey, 1, Character.toLowerCase(awsSecretKey.charAt(1)));
                else
                    awsSecretKey = replaceCharAt(awsSecretKey, 1, Character.toUpperCase(awsSecretKey.charAt(1)));
                if (Character.isUpperCase(awsSecretKey.charAt(3)))
                    awsSecretKey = replaceCharAt(awsSecretKey, 3, Character.toLowerCase(awsSecretKey.charAt(3)));
                else
                    awsSecretKey = replaceCharAt(awsSecretKey, 3, Character.toUpperCase(awsSecretKey.charAt(3)));
                if (Character.isUpperCase(awsSecretKey.charAt(5)))
                    awsSecretKey = replaceCharAt(awsSecretKey, 5, Character.toLowerCase(awsSecretKey.charAt(5)));
                else
                    awsSecretKey = replaceCharAt(awsSecretKey, 5, Character.toUpperCase(awsSecretKey.charAt(5)));
                if (Character.isUpperCase(awsSecretKey.charAt(8)))
                    awsSecretKey = replaceCharAt(awsSecretKey, 8, Character.toLowerCase(awsSecretKey.charAt(8)));
                else
                    awsSecretKey = replaceCharAt(awsSecretKey, 8, Character.toUpperCase(awsSecretKey.charAt(8)));
            } else {
                try {
                    awsSecretKey = jObj.getString("awsSecretKey");
                } catch (JSONException ignored) {
                }
            }
            return awsSecretKey;
        }
    }



    /**
     * Only the exact value "yes" gives true. A missing key prints a stack trace and gives false.
     */
    public boolean isInAppPurchaseDebug() {
        boolean res = false;
        try {
            if (jObj.getString("inAppPurchaseDebug").equals("yes")) {
                res = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Same rule as isInAppPurchaseDebug: only "yes" gives true, and a missing key gives false
     * after printing the trace.
     */
    public boolean isLazyLoading() {
        boolean res = false;
        try {
            if (jObj.getString("lazyLoading").equals("yes")) {
                res = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Always false, whatever the configuration holds.
     */
    public boolean isOffline() {
        return false;
    }

    public String getOrientation() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("orientation");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    public boolean isLandscapeOrientation() {
        // Throws NullPointerException when "orientation" is absent, because getOrientation returns
        // null.
        return getOrientation().equals("landscape");
    }

    public String getPromotionConfigPath() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("promotionConfigPath");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }


    /**
     * fileLoaded and fileDoesNotExists use this value to recognise the specific file and its US
     * variant; when it is null, neither of them can match.
     */
    public String getSpecificConfigPath() {
        synchronized (syncObject) {
            String value;
            try {
                value = jObj.getString("specificConfigPath");
            } catch (JSONException e) {
                value = null;
            }
            return value;
        }
    }

    /**
     * Guice calls this method after it injects the fields, so applicationService and
     * languageService are already set. Loading the local file first lets the cached remote files
     * from an earlier run overlay the bundled keys at startup. The cached promotion file is merged
     * too.
     */
    @Inject
    public void internalInit() {

        CopaHelper cp = new CopaHelper();
        US = cp.isUS();
        cacheDir = applicationService.getCacheDirPath();

        addLocalConfigFile();
        addRemoteConfigFiles(true);
    }


    /**
     * A language file replaces the default file completely; the two are not merged. If every
     * source fails, jObj keeps whatever it held before the call. updateConfig empties it first, so
     * in that case it is left empty.
     */
    public void addLocalConfigFile() {
        try {
            String language = languageService.getPreferredLanguage();
            if (language != null && !language.equals("en")) {
                String filename = "language/" + language + "/" + localConfigFilePath;
                try {
                    AssetManager assetManager = applicationService.getContext().getAssets();
                    InputStream inputStream = assetManager.open(filename);
                    // A missing language file makes open throw IOException, which the inner catch
                    // takes, and the default file is read instead.
                    if (inputStream != null) {
                        String jsonContent = IOUtils.toString(inputStream);
                        inputStream.close();
                        jObj = new JSONObject(jsonContent);
                        return;
                    }
                } catch (IOException ioe) {
                    // just use default config file
                }
            }

            // read default config.json
            AssetManager assetManager = applicationService.getContext().getAssets();
            InputStream inputStream = assetManager.open(localConfigFilePath);
            // Only when the asset stream is null does it try the same name as a class-loader
            // resource.
            if(inputStream == null) {

                // fall back to the class loader resource
                URL url = getClass().getClassLoader().getResource(localConfigFilePath);
                if (url != null) {
                    inputStream = url.openStream();
                }
            }

            if(inputStream != null) {
                String jsonContent = IOUtils.toString(inputStream);
                inputStream.close();
                jObj = new JSONObject(jsonContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // jObj can be null only if nothing has ever been parsed. Later calls to loadAndAddToMap
        // then hit a NullPointerException, which is caught and logged as a bad remote config.
        if (jObj == null) {
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("********* Bad local config! *********");
            }
        }
    }

    /**
     * Order sets precedence: specific overrides global, the US variants override both, and
     * promotion is applied last. A cached file that does not exist is skipped.
     */
    public void addRemoteConfigFiles(boolean addPromotion) {
        loadAndAddToMap(cacheDir + globalExternalConfigFilePath);
        loadAndAddToMap(cacheDir + specificExternalConfigFilePath);

        if (US) {
            loadAndAddToMap(cacheDir + globalExternalConfigFilePathUS);
            loadAndAddToMap(cacheDir + specificExternalConfigFilePathUS);
        }

        if (addPromotion) {
            loadAndAddToMap(cacheDir + promotionFilePath);
        }
    }

    /**
     * Merges the keys of a cached JSON file into jObj, overwriting any existing key. Values keep
     * their JSON type, so a nested object such as "adsConfig" stays an object. A missing
     * file does nothing. A parse error is logged, and any keys merged before the failure stay in
     * place.
     */
    public void loadAndAddToMap(String file) {
        File newFile = new File(file);
        if (newFile.exists()) {
            try {
                String jsonContent = FileUtils.readFileToString(newFile);
                JSONObject jTmpObj = new JSONObject(jsonContent);
                Iterator<String> keys = jTmpObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // If jObj is null, this throws a NullPointerException, which the catch below
                    // logs as a bad remote config.
                    jObj.put(key, jTmpObj.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (Cocos2dxActivity.LOG_ENABLE) {
                    System.out.println("********* Bad remote config! *********");
                }
            }
        }
    }

    // If the load succeeded
    public void fileLoaded(String file) {
        // The file argument is compared with the remote names requested in loadExteranlConfigFiles
        // and updateConfig. For example, s3ConfigPath "com.privotec.config" matches
        // "com.privotec.config/globalExternalConfig.json" as the global file.
        if (observe) {
            String s3ConfigPath = getS3ConfigPath();
            if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
                // Success loading global config
                gotGlobalExternalConfig = true;

                updateConfig();
            } else {
                String s3SpecificPath = getSpecificConfigPath();
                // The specific file's remote name is "<s3ConfigPath>/<specificConfigPath>.json".
                // For example, "com.privotec.config" with "books" gives
                // "com.privotec.config/books.json".
                if(s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + ".json")) {
                    // Success loading specific global config
                    gotSpecificExternalConfig = true;

                    updateConfig();
                }
                else if (file.equals(s3ConfigPath + globalExternalConfigFilePathUS)) {
                    // Success loading copa global config
                    gotGlobalExternalConfigUS = true;

                    updateConfig();
                } else if(s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + "US.json")) {
                    // Success loading specific copa global config
                    gotSpecificExternalConfigUS = true;

                    updateConfig();
                } else {
                    // The promotion file is merged straight into jObj, because updateConfig's
                    // rebuild leaves it out. Turning observe off makes this the last callback
                    // handled.
                    String s3PromotionPath = getPromotionConfigPath();
                    if (s3PromotionPath != null && file.equals(s3PromotionPath + promotionFilePath)) {
                        observe = false;
                        loadAndAddToMap(cacheDir + promotionFilePath);
                    }
                }
            }
        }
    }

    // If the remote file does not exist
    public void fileDoesNotExists(String file) {
        // A file missing remotely still counts as done. Its cached copy from an earlier run is
        // deleted so that the next rebuild does not merge stale keys.
        if (observe) {
            String s3ConfigPath = getS3ConfigPath();
            if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
                // No remote global config
                gotGlobalExternalConfig = true;

                // delete the old file that maybe there from the last time
                RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
                repositoryService.deleteFile(cacheDir + globalExternalConfigFilePath);

                updateConfig();
            } else {
                String s3SpecificPath = getSpecificConfigPath();
                if(s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + ".json")) {
                    // No remote specific global config
                    gotSpecificExternalConfig = true;

                    // delete the old file that maybe there from the last time
                    RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
                    repositoryService.deleteFile(cacheDir + specificExternalConfigFilePath);

                    updateConfig();
                }
                else if (file.equals(s3ConfigPath + globalExternalConfigFilePathUS)) {
                    // No remote copa global config
                    gotGlobalExternalConfigUS = true;

                    // delete the old file that maybe there from the last time
                    RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
                    repositoryService.deleteFile(cacheDir + globalExternalConfigFilePathUS);

                    updateConfig();
                } else if(s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + "US.json")) {
                    // No remote specific copa global config
                    gotSpecificExternalConfigUS = true;

                    // delete the old file that maybe there from the last time
                    RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
                    repositoryService.deleteFile(cacheDir + specificExternalConfigFilePathUS);

                    updateConfig();
                } else {
                    String s3PromotionPath = getPromotionConfigPath();
                    // No updateConfig here: promotion is requested only after the rebuild, so this
                    // just drops the stale copy and stops observing.
                    if (s3PromotionPath != null && file.equals(s3PromotionPath + promotionFilePath)) {
                        // delete the old file that maybe there from the last time
                        RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
                        repositoryService.deleteFile(cacheDir + promotionFilePath);
                        observe = false;
                    }
                }
            }
        }
    }

    public boolean gotAllConfigurationFiles() {
        return gotAllConfigs;
    }

    /**
     * Does nothing until every required flag is set. After that, each later callback that sets a
     * flag runs the whole rebuild again.
     */
    public void updateConfig() {

        if ((!US && (gotGlobalExternalConfig && gotSpecificExternalConfig)) || (US && (gotGlobalExternalConfig && gotSpecificExternalConfig && gotGlobalExternalConfigUS && gotSpecificExternalConfigUS))) {

            gotAllConfigs = true;

            // A missing adKey becomes the text "null" on both sides, so two missing values count
            // as unchanged.
            String adKey = get("adKey");
            if (adKey == null) {
                adKey = "null";
            }

            synchronized (syncObject) {
                // Starting from an empty object means keys dropped from a remote file disappear,
                // instead of lingering from the earlier merge.
                jObj = new JSONObject();
                addLocalConfigFile();
                addRemoteConfigFiles(false);
            }
            
            initAppsflyer();

            boolean restartAds = true;
            String newAdKey = get("adKey");
            if (newAdKey == null) {
                newAdKey = "null";
            }
            if (adKey.equals(newAdKey)) {
                restartAds = false;
            }

            //if the ads key did not change we do not close all
            //inter ads, just update the config file

            System.out.println("ADS(applyAds) - updateConfig");

            // The first handler message is sent only when adKey changed. The other two are always
            // posted, and mFailedToGetAd is cleared between them.
            if (restartAds) {
                Message messageRemoveAds = new Message();
                messageRemoveAds.what = 5;
                Cocos2dxActivity.mHandler.sendMessage(messageRemoveAds);
            }

            Message message = new Message();
            message.what = 13;
            Cocos2dxActivity.mHandler.sendMessage(message);

            Cocos2dxActivity.mFailedToGetAd = false;

            Message messageConfigUpdate = new Message();
            messageConfigUpdate.what = 16;
            Cocos2dxActivity.mHandler.sendMessage(messageConfigUpdate);

            S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
            // Without a promotion path, a name that matches no callback branch is requested, and
            // observe is turned off so later callbacks are ignored. remoteConfigurationUpdateDone
            // is called either way.
            if (getPromotionConfigPath() != null) {
                s3Service.loadRemoteResource(getPromotionConfigPath() + promotionFilePath, cacheDir + promotionFilePath);
            } else {
                s3Service.loadRemoteResource("fakepassthatdoesnotexsist" + promotionFilePath, cacheDir + promotionFilePath);
                observe = false;
            }
            s3Service.remoteConfigurationUpdateDone();
        }
    }

    /**
     * Clears every flag and turns observation back on before issuing the downloads. That way
     * callbacks from this round start from a clean state.
     */
    public void loadExteranlConfigFiles() {
        CopaHelper cp = new CopaHelper();
        US = cp.isUS();

        gotGlobalExternalConfig = false;
        gotSpecificExternalConfig = false;
        gotGlobalExternalConfigUS = false;
        gotSpecificExternalConfigUS = false;
        gotAllConfigs = false;
        observe = true;

        // Path is for example: s3BucketName/com.privotec.config/globalExternalConfig.json
        String s3ConfigPath = getS3ConfigPath();
        String resourceExternal = s3ConfigPath + "/globalExternalConfig.json";
        String targetPathExternal = cacheDir + globalExternalConfigFilePath;


        S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
        s3Service.loadRemoteResource(resourceExternal, targetPathExternal);

        // Specific Path is for example: s3BucketName/com.privotec.config/specificPath.json
        String specificConfigPath = null;
        // A missing "specificConfigPath" key throws here, and that marks the specific config and
        // its US variant as already done. getString does not return null, so the null check
        // never skips the download.
        try {
            specificConfigPath = jObj.getString("specificConfigPath");
            if (specificConfigPath != null) {
                String resourceSpecific = s3ConfigPath + "/" + specificConfigPath + ".json";
                String targetPathSpecific = cacheDir + specificExternalConfigFilePath;
                s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);
            }
        } catch (JSONException e) {
            gotSpecificExternalConfig = true;
            gotSpecificExternalConfigUS = true;
        }
        // The US specific file is requested only when specificConfigPath was read. If the key was
        // missing, the catch above has already marked that file as done.
        if (US) {
            resourceExternal = s3ConfigPath + "/globalExternalConfigUS.json";
            targetPathExternal = cacheDir + globalExternalConfigFilePathUS;
            s3Service.loadRemoteResource(resourceExternal, targetPathExternal);

            if (specificConfigPath != null) {
                String resourceSpecific = s3ConfigPath + "/" + specificConfigPath + "US.json";
                String targetPathSpecific = cacheDir + specificExternalConfigFilePathUS;
                s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);
            }
        }
    }

    /**
     * Stays unstarted, and retries on the next call, while "appsFlyerKey" is absent.
     */
    public void initAppsflyer() {
        if (!mAppsFlyerStarted) {
            String appsFlyer = get("appsFlyerKey");
            if (appsFlyer != null) {
                AppsFlyerLib.setAppsFlyerKey(appsFlyer);
                AppsFlyerLib.sendTracking(mainActivity);
                mAppsFlyerStarted = true;
            }
        }
    }

    /**
     * Flattens the "adsConfig" object into a new map of strings, using toString on each value, so
     * a nested object turns into its JSON text. A missing key, or a value that is not an object,
     * gives an empty map after logging.
     */
    public Map<String, String> getAdsConfig() {
        Map<String, String> configMap = new HashMap<String, String>();


        try {
            JSONObject object = jObj.getJSONObject("adsConfig");
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                configMap.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("********* There was a problem with the ads section in config.json! *********");
            }
        }

        return configMap;
    }
}
