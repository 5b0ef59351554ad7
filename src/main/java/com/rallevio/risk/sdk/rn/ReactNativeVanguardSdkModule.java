/*
 * Connects a React Native JavaScript layer to the telematics SDK. Each @ReactMethod turns a JS
 * call into SDK calls and settles the given Promise, mostly with booleans sent as strings or with
 * null. The four managers are built lazily from an application context cached in a static field,
 * and refreshItems rebuilds them after most caught failures. The constructor starts a background
 * thread that initializes from saved preferences or SDK settings. onHostResume seeds default
 * settings, runs queued initializeVGD calls and writes activity class names into settings, while
 * journey start and stop callbacks reach JS as device events through one shared recording
 * listener.
 */
package com.rallevio.risk.sdk.rn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.telematics.vanguard.sdk.VGDApiService;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourneyManager;
import com.rallevio.risk.telematics.vanguard.sdk.VGDSettingsManager;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.rallevio.risk.telematics.vanguard.sdk.Vanguard;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.ICompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDHttpCompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDJourneyRecording;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDSettingsManager;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDUserManagerCompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;
import com.rallevio.risk.telematics.vanguard.sdk.model.configurations.VGDConfigurationTripCollectionEnabled;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.AsyncTaskUpdateDevice;
import com.talvaria.android.vanguard.logging.ServiceSendLogs;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a lifecycle listener in the constructor so that onHostResume, which finishes
 * initialization, is called for the host activity.
 */
public class ReactNativeVanguardSdkModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static String TAG = ReactNativeVanguardSdkModule.class.getSimpleName();
    public static String PREFERENCES_FILE = "PREFERENCES_FILE";
    public static String PREFERENCES_API_KEY = "PREFERENCES_API_KEY";
    public static String PREFERENCES_URL = "PREFERENCES_URL";
    /**
     * Key of a flag in the settings manager; once it is true, initializeSettings no longer applies
     * defaults or the asset config.
     */
    public static String SETTINGS_INITIALIZED = "SETTINGS_INITIALIZED_V1";
    /**
     * Static, so it is shared by every instance of the module; getApplicationContext stores the
     * first non-null context it finds here.
     */
    public static Context globalApplicationContext;
    /**
     * These four class names are public statics that are set from outside; onHostResume copies
     * each non-empty one into SDK settings on every resume.
     */
    public static String BATTERY_OPT_CLASS;
    public static String MAIN_CLASS;
    public static String MESSAGE_READY_CLASS;
    public static String PERMISSION_CLASS;

    /**
     * The managers start null and are created by their getters; a getter leaves its field null
     * while no context can be found.
     */
    Vanguard vgd;
    VGDUserManager vum;
    VGDJourneyManager vjm;
    VGDSettingsManager vsm;

    /**
     * Holds initializeVGD work that arrives while vgd is null; onHostResume runs the entries and
     * then clears the queue.
     */
    Queue<Runnable> initializeDelegateQueue;

    @Nullable
    public Context getApplicationContext(){
        if(globalApplicationContext != null) {
            return globalApplicationContext;
        }

        Context reactContext = getReactApplicationContext();

        Context context = null;

        if(reactContext != null){
            context = reactContext.getApplicationContext();
        }

        if(context == null && getCurrentActivity() != null) {
            context = getCurrentActivity().getApplicationContext();
        }

        if(context != null) {
            globalApplicationContext = context;
        }

        return context;
    }

    /**
     * Nulls all four managers first so each getter builds a fresh instance; if no context is
     * available they all stay null, which the callers then treat as a missing manager.
     */
    public void refreshItems(){
        vum = null;
        vgd = null;
        vjm = null;
        vsm = null;
        vum = getVum();
        vgd = getVgd();
        vjm = getVjm();
        vsm = getVsm();
    }

    /**
     * The same lazy pattern is used by all four getters: create once while the field is null, or
     * return null without creating anything when there is no context.
     */
    public VGDUserManager getVum(){
        if(vum == null) {
            if(getApplicationContext() == null) return null;
            vum = new VGDUserManager(getApplicationContext());
        }
        return vum;
    }

    public VGDJourneyManager getVjm(){
        if(vjm == null) {
            if(getApplicationContext() == null) return null;
            vjm = new VGDJourneyManager(getApplicationContext());
        }
        return vjm;
    }

    public Vanguard getVgd(){
        if(vgd == null) {
            if(getApplicationContext() == null) return null;
            vgd = new Vanguard(getApplicationContext());
        }
        return vgd;
    }

    public VGDSettingsManager getVsm(){
        if(vsm == null) {
            if(getApplicationContext() == null) return null;
            vsm = new VGDSettingsManager(getApplicationContext());
        }
        return vsm;
    }

    /**
     * Goes through the same listener as SDK errors, so the promise is rejected with code
     * "VGDError-404" and the fixed message.
     */
    public void rejectThrowable(Promise promise){
        ICompleteListenerFactory.makeICompleteListener(promise).onComplete(new VGDError(404, "Could not retrieve vgd user manager."));
    }

    /**
     * The queue is created before anything else can call initializeVGD and enqueue into it; the
     * startup thread is launched last.
     */
    public ReactNativeVanguardSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        initializeDelegateQueue = new ArrayDeque<Runnable>();
        onApplicationInitialized();
    }

    /**
     * The context is resolved on the calling thread before the background thread starts, and
     * preferences and settings are read off that thread.
     */
    private void onApplicationInitialized() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Values saved by an earlier initializeVGD take precedence; the SDK settings are
                // used only when a saved value is blank.
                String openDashboardURL = getPref(PREFERENCES_URL);
                String apiKey = getPref(PREFERENCES_API_KEY);

                // fall back to the values from the sdk settings
                if (StringUtils.isNullOrWhiteSpace(openDashboardURL)) {
                    openDashboardURL = SettingsUtils.getAuthenticationURL(context);
                    if (openDashboardURL.endsWith("oauth2/v1")) {
                        openDashboardURL = openDashboardURL.substring(0, openDashboardURL.indexOf("oauth2/v1"));
                    }
                }
                if (StringUtils.isNullOrWhiteSpace(apiKey)) {
                    apiKey = SdkSettingUtil.getStringSetting(context, SdkSetting.API_KEY);
                }

                // Initialization happens only when both values are non-blank; otherwise vgd may
                // stay null and initializeVGD calls keep queueing until onHostResume builds it.
                if (!StringUtils.isNullOrWhiteSpace(apiKey) && !StringUtils.isNullOrWhiteSpace(openDashboardURL)) {
                    vgd = getVgd();

                    vgd.initialize(apiKey, openDashboardURL);

                    if (!StringUtils.isNullOrWhiteSpace(apiKey) && !StringUtils.isNullOrWhiteSpace(openDashboardURL)) {
                        vgd = getVgd();

                        vgd.initialize(apiKey, openDashboardURL);

                        // Location services start only when the VGDEnableRecording setting is
                        // true, and they use the shared recording listener so events reach JS.
                        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording)) {
                            vgd.startLocationServices(getVgdRecordingListener());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Mode 0 is the private mode; commit writes synchronously, so the values are on disk before
     * the caller continues.
     */
    private void putPref(String key, String value){
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getPref(String key){
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, 0);
        // Returns null when the key has never been saved.
        return settings.getString(key, null);
    }

    /**
     * Resolves the raw Build.MANUFACTURER string; on any exception it resolves null rather than
     * rejecting.
     */
    @ReactMethod
    public void getDeviceManufacturer(final Promise promise){
        try {
            promise.resolve(Build.MANUFACTURER);
        } catch (Exception ex){
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void sendLogs(String userInput, final Promise promise){
        try {

            // Sends the user's comments to ServiceSendLogs as queued work; the result comes back
            // through the receiver on the main looper.
            Intent intent = new Intent();
            TalvariaResultReceiver resultReceiver = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
            // A one-element array gives the anonymous receiver a mutable flag, so only the first
            // result settles the promise and later results are ignored.
            final boolean[] isCalled = {false};
            resultReceiver.setReceiver(new TalvariaResultReceiver.ITalvariaResultReceiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    if (!isCalled[0]) {
                        isCalled[0] = true;
                        // The promise resolves with "true" only when result_type_key is 1; any
                        // other value resolves "false".
                        boolean result = resultData.getInt("result_type_key") == 1;
                        promise.resolve(Boolean.toString(result));
                    }
                }
            });

            intent.putExtra("service_receiver", resultReceiver);
            intent.putExtra("user_comments", userInput);
            // Needs a current activity for its context; without one the call throws and the catch
            // resolves "false" after rebuilding the managers.
            JobIntentServiceBase.enqueueWork(getCurrentActivity().getApplicationContext(), intent, ServiceSendLogs.class);
        } catch (Throwable t) {
            refreshItems();
            promise.resolve(Boolean.toString(false));
        }
    }

    @ReactMethod
    public void isRecording(final Promise promise){
        try {
            // Reads the vgd field directly; if it is null, the throw is caught, the managers are
            // rebuilt and "false" is resolved.
            boolean isRecording = vgd.getJourneyManager().isRecording();
            promise.resolve(Boolean.toString(isRecording));
        } catch (Throwable t) {
            refreshItems();
            promise.resolve(Boolean.toString(false));
        }
    }

    @ReactMethod
    public void initializeVGD(final ReadableMap params, final Promise promise){
        // All work sits in one runnable so it can either run now or be deferred until vgd exists.
        Runnable initializeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String apiKey = params.getString("apiKey");
                    String openDashboardURL = params.getString("openDashboardURL") + "/";

                    // save values so they're ready for later
                    putPref(PREFERENCES_URL, openDashboardURL);
                    putPref(PREFERENCES_API_KEY, apiKey);

                    vgd.initialize(apiKey, openDashboardURL);

                    // the app restarts when the sideload setting has to change
                    boolean appRestart = false;
                    // App verification holds the inverse of canSideLoad, so equal values mean the
                    // stored setting is out of step. For example, canSideLoad true with
                    // verification enabled sets verification false, sets the logging level to 5
                    // and asks for a restart.
                    if(params.hasKey("canSideLoad") && params.getBoolean("canSideLoad") == SettingsUtils.getAppVerificationEnabled(getReactApplicationContext())){
                        SettingsUtils.setAppVerificationEnabled(getReactApplicationContext(), !params.getBoolean("canSideLoad"));
                        SettingsUtils.setLoggingLevel(getReactApplicationContext(), 5);
                        appRestart = true;
                    }

                    // A restart is requested only when the HTTP logging flag differs from the
                    // stored one.
                    if(params.hasKey("canLogHttp") && params.getBoolean("canLogHttp") != SettingsUtils.getLogHttpConversationEnabled(getReactApplicationContext())){
                        SettingsUtils.setLogHttpConversationEnabled(getReactApplicationContext(), params.getBoolean("canLogHttp"));
                        appRestart = true;
                    }

                    // if log http value has changed, app needs to restart
                    if(appRestart){
                        // Relaunches the current activity's class in a fresh task and finishes the
                        // old one; the promise resolves null and the login step is skipped for
                        // this call.
                        Intent i = new Intent(getCurrentActivity(), getCurrentActivity().getClass());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getCurrentActivity().finish();
                        getCurrentActivity().startActivity(i);
                        promise.resolve(null);
                        return;
                    }

                    // log in for who the user specified
                    if (!params.hasKey("username") || !params.hasKey("password") ||
                            StringUtils.isNullOrWhiteSpace(params.getString("username")) || StringUtils.isNullOrWhiteSpace(params.getString("password")) ||
                            params.getString("username").equals("null") || params.getString("username").equals("null")) {
                        promise.resolve(null);
                    } else {
                        // The promise is handed over, so ralleVioHostedLogin is the one that
                        // settles it.
                        ralleVioHostedLogin(params.getString("username"), params.getString("password"), promise);
                    }
                } catch (Throwable t) {
                    refreshItems();
                    t.printStackTrace();
                    rejectThrowable(promise);
                }
            }
        };
        // While vgd is null the runnable waits in the queue and runs later on the thread that
        // calls onHostResume; otherwise it runs inline on the bridge thread.
        if(vgd == null){
            initializeDelegateQueue.add(initializeRunnable);
        } else {
            initializeRunnable.run();
        }

    }

    @ReactMethod
    public void isLoggedIn(final Promise promise){
        try {
            VGDUserManager vum = getVum();
            if(vum == null) {
                promise.resolve(Boolean.toString(false));
            } else {
                VGDUser currentUser = vum.getCurrentUser();
                boolean isLoggedIn = currentUser.hasActiveSession(getReactApplicationContext());
                promise.resolve(Boolean.toString(isLoggedIn));
            }
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
            promise.resolve(Boolean.toString(false));
        }
    }

    @ReactMethod
    public void registerDevice(final Promise promise){
        try {
            // The device update runs as an async task; its callback, not this method, settles the
            // promise.
            AsyncTaskUpdateDevice task = new AsyncTaskUpdateDevice(getReactApplicationContext(), new AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener() {
                @Override
                public void onDeviceCreated(String deviceID) {
                    promise.resolve("Success registering the device");
                }

                @Override
                public void onDeviceCreationFailed(int errorCode, String errorMessage) {
                    // The reject code is the error code as a decimal string, for example 500
                    // becomes "500", and the message is fixed.
                    promise.reject(String.format("%d", errorCode),"Error registering the device");
                }
            });

            task.execute();
        } catch (Throwable t) {
            // Unlike most methods here, it rejects with the throwable itself and does not rebuild
            // the managers.
            promise.reject(t);
        }
    }

    @ReactMethod
    public void startUserSession(String refreshToken, final Promise promise){
        try {
            VGDUserManager vum = getVum();

            if(vum == null) {
                ICompleteListenerFactory.makeICompleteListener(promise).onComplete(new VGDError(404, "Error starting user session - could not get vgd user manager"));
                return;
            }

            // An empty token falls back to the refresh token stored for the current user; a null
            // token throws and ends in the generic 404 rejection.
            if(refreshToken.isEmpty()) {
                refreshToken = vum.getCurrentUser().getAuthData().getRefreshToken();
            }

            // Still empty after the fallback means there is nothing to start a session with, so it
            // rejects with "VGDError-404".
            if(refreshToken.isEmpty()) {
                ICompleteListenerFactory.makeICompleteListener(promise).onComplete(new VGDError(404, "Error starting user session - no refresh token"));
                return;
            }

            vum.startUserSessionWithToken(refreshToken, ICompleteListenerFactory.makeUserManagerCompleteListener(new ICompleteListener() {
                // Guards the promise so that only the first completion settles it, even if the
                // manager reports more than once.
                boolean resolved = false;

                @Override
                public void onComplete(VGDError error) {
                    if (!resolved) {
                        resolved = true;

                        if (error == null) {
                            promise.resolve(null);
                        } else {
                            promise.reject("VGDError-"+error.getErrorCode(), error.getErrorMessage());
                        }
                    }
                }
            }));
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
            rejectThrowable(promise);
        }
    }

    /**
     * Has no promise, so failures are only logged and the managers rebuilt; it uses the vjm and
     * vgd fields directly, not their getters.
     */
    @ReactMethod
    public void stopRecordingJourneyAutoStartTimeout(int value){
        try {
            vjm.stopRecordingJourneyAutostartTimeout(value);
            vgd.stopRecording();
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
        }
    }

    /**
     * Resolves a real boolean rather than a string, unlike the getters in this module.
     */
    @ReactMethod
    public void stopForegroundService(final Promise promise) {
        try {
            VanguardService.stop(getApplicationContext());
            promise.resolve(true);
        } catch (Throwable t) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void unRegisterSettingsChangedBroadcastReceiver(final Promise promise) {
        try {
            //unregister settings broadcast receiver
            BroadcastReceiver br = getVgd().GetSettingsChangedBroadcastReceiver();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(br);
            promise.resolve(true);
        } catch (Throwable t) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void stopDetectors(final Promise promise) {
        try {
            AutoStartUtils.stopDetectors(getApplicationContext());
            promise.resolve(true);
        } catch (Throwable t) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void startLocationServices(){

        Runnable asyncStart = new Runnable() {
            @Override
            public void run() {
                try {
                    vgd.startLocationServices(getVgdRecordingListener());
                } catch (Throwable t) {
                    refreshItems();
                    t.printStackTrace();
                }
            }
        };

        new Thread(asyncStart).start();
    }

    /**
     * Events go out through RCTDeviceEventEmitter under the given name; any exception is swallowed
     * so that emitting can never throw into the SDK callbacks.
     */
    private void sendJSEvents(@Nonnull String emitter, @Nullable Object obj) {
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(emitter, obj);
        } catch (Exception e) {}
    }

    /**
     * Built once by getVgdRecordingListener and reused, so every start of location services
     * reports through the same listener.
     */
    private IVGDJourneyRecording vgdJourneyRecording;

    /**
     * Synchronized because the startup thread and startLocationServices threads can ask for the
     * listener at the same time; the lock ensures only one instance is created.
     */
    private synchronized IVGDJourneyRecording getVgdRecordingListener() {
        if (vgdJourneyRecording == null) {
            vgdJourneyRecording = new IVGDJourneyRecording() {
                @Override
                public void didStartWithType(VGDJourneyStartType vgdJourneyType) {
                    sendJSEvents("didStartWithType", vgdJourneyType.getValue());
                }

                @Override
                public void failedToStartWithError(VGDJourneyError vgdJourneyError) {
                    sendJSEvents("failedToStartWithError", vgdJourneyError.getMessage());
                }

                @Override
                public void didStopWithType(VGDJourneyStopType vgdJourneyType, VGDJourneyError error) {
                    // Only the stop type's value is emitted; the error argument is not passed to
                    // JS.
                    sendJSEvents("didStopWithType", vgdJourneyType.getValue());
                }
            };
        }
        return vgdJourneyRecording;
    }

    @ReactMethod
    public void ralleVioHostedLogin(String username, String password, final Promise promise){
        try {
            // Builds its own user manager for each call instead of using the cached vum.
            VGDUserManager userManager = new VGDUserManager(getReactApplicationContext());
            userManager.startUserSessionWithUsername(username, password, new IVGDUserManagerCompleteListener() {
                @Override
                public void onComplete(VGDUser vgdUser, VGDError vgdError) {
                    // A null error resolves the promise and most errors reject it, but a callback
                    // carrying error code 3 does not settle the promise here.
                    if(vgdError == null || vgdError.getErrorCode() != 3){
                        ICompleteListenerFactory.makeICompleteListener(promise).onComplete(vgdError);
                    }
                }
            });
        } catch (Throwable t) {
            rejectThrowable(promise);
            t.printStackTrace();
            refreshItems();
        }
    }

    @ReactMethod
    public void bluetooth() {

    }

    /**
     * Matches enum names without regard to case, for example "post" gives POST; null or an unknown
     * name such as "FETCH" gives GET.
     */
    public static VGDHttpRequest.Method getMethod(String method) {
        if(method == null) return VGDHttpRequest.Method.GET;
        for (VGDHttpRequest.Method type : VGDHttpRequest.Method.values()) {
            if (type.name().equalsIgnoreCase(method)) {
                return type;
            }
        }
        return VGDHttpRequest.Method.GET;
    }

    /**
     * Only a Content-Type header (its name in any case) containing "json" or "text" counts as
     * text. A missing header or response counts as binary. The value check is case-sensitive.
     */
    private boolean isTextRequest(VGDHttpResponse response) {
        // For example "application/json" and "text/plain" are text, while "image/png" and
        // "Application/JSON" are binary.
        if (response == null ||
                response.getMIMEType() == null ||
                (!response.getMIMEType().contains("json") && !response.getMIMEType().contains("text"))
        ) return false;

        return true;
    }

    @ReactMethod
    public void apiServiceRequest(String path,
                                  String method,
                                  String description,
                                  final ReadableMap additionalHeaders,
                                  String requestBody,
                                  final Promise promise) {
        // this method does not use the main Vanguard class, but the api service in the Vanguard SDK
        try {
            Map<String, String> headers = new HashMap<>();
            // The description goes into the X-API-Service-Version header; it is put in first, so
            // an additional header with the same name replaces it.
            headers.put("X-API-Service-Version", description);

            ReadableMapKeySetIterator iterator = additionalHeaders.keySetIterator();
            while (iterator.hasNextKey()){
                String key = iterator.nextKey();
                headers.put(key, additionalHeaders.getString(key));
            }

            // The body is encoded with the platform default charset, and a null requestBody throws
            // into the generic 404 rejection; 30 is passed as the request's timeout argument.
            VGDHttpRequest vhr = new VGDHttpRequest(getMethod(method), path, headers, requestBody.getBytes(),
                    30);
            VGDApiService api = new VGDApiService(getReactApplicationContext());
            api.sendRequest(vhr, new IVGDHttpCompleteListener() {
                @Override
                public void onComplete(VGDHttpResponse response, VGDError error) {
                    // Computed before the error check; it returns false for a null response.
                    boolean isTextRequest = isTextRequest(response);

                    // An error takes precedence over any response that arrives with it.
                    if (error != null) {
                        promise.reject("VGDError-"+error.getErrorCode(), error.getErrorMessage());
                    } else if (response != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // if we know the text format, send the regular string if it is json format
                            if (isTextRequest){
                                // The text is parsed as an object first, then as an array, then
                                // kept as a raw string; for example "[1,2]" becomes an array and
                                // "ok" stays a string.
                                String bodyString = new String(response.getBody());
                                try {
                                    jsonObject.put("response", new JSONObject(bodyString));
                                }catch (JSONException e1){
                                    try {
                                        jsonObject.put("response", new JSONArray(bodyString));
                                    }catch (JSONException e2) {
                                        jsonObject.put("response", bodyString);
                                    }
                                }
                            }
                            // returning in base 64 format because binary data will not save as a string correctly
                            else {
                                // Base64.DEFAULT inserts line breaks into long output, so JS has
                                // to decode it with a decoder that tolerates them.
                                String base64Body = Base64.encodeToString(response.getBody(), Base64.DEFAULT);
                                jsonObject.put("response", base64Body);
                            }

                            // The result is resolved as a JSON string holding response, headers
                            // and statusCode, not as a native map.
                            jsonObject.put("headers", new JSONObject(response.getHeaders()));
                            jsonObject.put("statusCode", response.getStatusCode());
                            promise.resolve(jsonObject.toString());
                        }catch (JSONException e){
                            promise.reject("ERROR_CONSTRUCTING_JSON", "No response was returned with the message.");
                        }catch (UnsupportedOperationException e){
                            promise.reject("ERROR_CONSTRUCTING_JSON", "Fail converting body to base64 encoded.");
                        }
                    } else {
                        // Reached only when both the error and the response are null.
                        promise.reject("NO_BODY", "No response was returned with the message.");
                    }
                }
            });
        } catch (Throwable t) {
            refreshItems();
            rejectThrowable(promise);
            t.printStackTrace();
        }
    }

    @ReactMethod
    public void logout(final Promise promise) {
        // The manager is fetched outside the try, so a missing manager is reported as a 404
        // rejection.
        VGDUserManager vum = getVum();
        if(vum == null){
            ICompleteListenerFactory.makeICompleteListener(promise).onComplete(new VGDError(404, "Could not retrieve vgd user manager."));
            return;
        }
        try {
            vum.logout(ICompleteListenerFactory.makeUserManagerCompleteListener(ICompleteListenerFactory.makeICompleteListener(promise)));
        } catch (Throwable t){
            // A failure while logging out still resolves "true".
            refreshItems();
            promise.resolve("true");
            t.printStackTrace();
        }
    }

    @ReactMethod
    public void setBatteryThreshold(int batteryThreshold){
        if(getApplicationContext() == null) return;
        try {
            // A positive value turns the battery monitor on and stores the threshold, for example
            // 20. Zero or a negative value only turns the monitor off and leaves the previously
            // stored threshold in place.
            if(batteryThreshold > 0){
                SdkSettingUtil.setBooleanSetting(getApplicationContext(), SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled, true);
                SdkSettingUtil.setIntegerSetting(getApplicationContext(), SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold, batteryThreshold);
            }
            else {
                SdkSettingUtil.setBooleanSetting(getApplicationContext(), SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled, false);
            }
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
        }
    }

    @ReactMethod
    public void getBatteryThreshold(final Promise promise){
        try {
            // getVsm also fills the vsm field, which is why the next line can read vsm directly.
            if(getVsm() == null){
                promise.resolve(Boolean.toString(false));
            } else {
                boolean batteryThresholdEnabled = vsm.getBooleanForKey(SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled.getColumnName());
                if(!batteryThresholdEnabled) {
                    promise.resolve(Boolean.toString(false));
                } else {
                    // The threshold is read back as a string setting, so JS receives text such as
                    // "20" rather than a number.
                    String batteryThreshold = SdkSettingUtil.getStringSetting(getApplicationContext(), SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold);
                    promise.resolve(batteryThreshold);
                }

            }
        } catch (Throwable t) {
            rejectThrowable(promise);
        }
    }

    @ReactMethod
    public void setUploadOnWifiOnly(boolean uploadOnlyOnWifi){
        if(getApplicationContext() == null) return;
        try {
            // The wifi-only choice is saved under the setting that the uploads read.
            SdkSettingUtil.setBooleanSetting(getApplicationContext(), SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY, uploadOnlyOnWifi);
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
        }
    }

    @ReactMethod
    public void getUploadOnWifiOnly(final Promise promise){
        try {
            if(getVsm() == null){
                promise.resolve(Boolean.toString(false));
            } else {
                // False resolves "false"; true resolves whatever string the setting holds, not a
                // value built here.
                boolean uploadDisabledOnWifi = vsm.getBooleanForKey(SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY.getColumnName());
                if(!uploadDisabledOnWifi) {
                    promise.resolve(Boolean.toString(false));
                } else {
                    String uploadOnlyOnWifi = SdkSettingUtil.getStringSetting(getApplicationContext(), SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY);
                    promise.resolve(uploadOnlyOnWifi);
                }

            }
        } catch (Throwable t) {
            rejectThrowable(promise);
        }
    }

    @ReactMethod
    public void setAutostartDisabledOnWifi(boolean autostartDisabledOnWifi){
        if(getApplicationContext() == null) return;
        try {
            // Stored directly as an SDK setting; a missing context makes the call return without
            // saving anything.
            SdkSettingUtil.setBooleanSetting(getApplicationContext(), SdkSetting.VGDSettingsAutostartDisabledOnWifi, autostartDisabledOnWifi);
        } catch (Throwable t) {
            refreshItems();
            t.printStackTrace();
        }
    }

    @ReactMethod
    public void getAutostartDisabledOnWifi(final Promise promise){
        try {
            if(getVsm() == null){
                promise.resolve(Boolean.toString(false));
            } else {
                // Follows the same pattern as the other getters: "false" when there is no manager
                // or the flag is off, otherwise the setting's string form.
                boolean autostartDisabledOnWifi = vsm.getBooleanForKey(SdkSetting.VGDSettingsAutostartDisabledOnWifi.getColumnName());
                if(!autostartDisabledOnWifi) {
                    promise.resolve(Boolean.toString(false));
                } else {
                    String disabledOnWifi = SdkSettingUtil.getStringSetting(getApplicationContext(), SdkSetting.VGDSettingsAutostartDisabledOnWifi);
                    promise.resolve(disabledOnWifi);
                }

            }
        } catch (Throwable t) {
            rejectThrowable(promise);
        }
    }

    @ReactMethod
    public void setConfiguration(ReadableMap params) {
        if (params.hasKey("kVGDConfigurationTripCollectionEnabled")) {
            boolean enabled = params.getBoolean("kVGDConfigurationTripCollectionEnabled");
            try {
                new VGDConfigurationTripCollectionEnabled(getApplicationContext()).setValue(enabled);
            } catch (Throwable t) {
                refreshItems();
                t.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        // JS looks the module up under this name in NativeModules.
        return "ReactNativeVanguardSdk";
    }

    @Override
    public void onHostResume() {
        try {
            // Activity `onResume`
            final Context context = getApplicationContext();
            // The managers are built first because initializeSettings needs vsm and the queued
            // runnables need vgd.
            vum = getVum();
            vgd = getVgd();
            vsm = getVsm();
            vjm = getVjm();

            // intialize settings to defaults
            initializeSettings(context, vsm);

            // run the initialize calls queued before vgd was ready
            for (Runnable runnable : initializeDelegateQueue) {
                runnable.run();
            }

            // for android to make sure we have correct app class
            if(MAIN_CLASS != null && !MAIN_CLASS.isEmpty()) {
                SdkSettingUtil.setStringSetting(context, SdkSetting.RECORDING_CLASS, MAIN_CLASS);
                SdkSettingUtil.setStringSetting(context, SdkSetting.MAIN_CLASS, MAIN_CLASS);
                // A blank PERMISSION_CLASS falls back to MAIN_CLASS, so the permission screen
                // defaults to the main activity.
                SdkSettingUtil.setStringSetting(context, SdkSetting.PERMISSION_CLASS, StringUtils.isNullOrWhiteSpace(PERMISSION_CLASS) ? MAIN_CLASS : PERMISSION_CLASS);
            }

            if(MESSAGE_READY_CLASS != null && !MESSAGE_READY_CLASS.isEmpty()) {
                SdkSettingUtil.setStringSetting(context, SdkSetting.MESSAGE_READY_CLASS, MESSAGE_READY_CLASS);
            }

            if(BATTERY_OPT_CLASS != null && !BATTERY_OPT_CLASS.isEmpty()) {
                SdkSettingUtil.setStringSetting(context, SdkSetting.BATTERY_OPT_CLASS, BATTERY_OPT_CLASS);
            }

            // Reset to "0" on every resume, whatever was stored before.
            SdkSettingUtil.setStringSetting(context, SdkSetting.SETTING_MANUALSTART_IN_NOTIFICATION, "0");

            try {
                // Reads versionName for this app's own package; a lookup failure is only logged
                // and the stored version stays as it was.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                SdkSettingUtil.setStringSetting(context, SdkSetting.APP_VERSION, info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The queue is cleared only after every step succeeds; if an earlier step throws, the
            // entries stay queued and run again on the next resume.
            initializeDelegateQueue.clear();
        }catch (Throwable t){
            t.printStackTrace();
            refreshItems();
        }
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
    }

    /**
     * Runs once per settings store: built-in defaults plus values from the VanguardConfig.json
     * asset are applied, and then the flag is set.
     */
    public static void initializeSettings(final Context context, IVGDSettingsManager vsm) {
        // get settings that were saved to android asset config
        boolean isSettingsInitialized = vsm.getBooleanForKey(SETTINGS_INITIALIZED);
        if(!isSettingsInitialized) {
            JSONObject json = new JSONObject();
            try {
                InputStream is = context.getAssets().open("VanguardConfig.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                // If the asset is missing or is not valid JSON, json stays empty and only the four
                // built-in defaults are applied.
                json = new JSONObject(new String(buffer, "UTF-8"));
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SettingsValues defaultSettings = new SettingsValues();
            defaultSettings.put(SdkSetting.VGDSettingsAutostartDisabledOnWifi, false);
            defaultSettings.put(SdkSetting.VGDSettingScheduledLoginNotificationsEnabled, true);
            defaultSettings.put(SdkSetting.ENABLE_ON_FOOT_MONITORING, false);
            defaultSettings.put(SdkSetting.APP_NAME, context.getResources().getString(R.string.app_name));

            // Asset values are put after the built-in ones, so a config key that matches one of
            // them overrides its default.
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Keys that SdkSetting.fromString does not recognize are skipped.
                SdkSetting setting = SdkSetting.fromString(key);

                if (setting == null) {
                    continue;
                }

                try {
                    defaultSettings.put(setting, json.get(key));
                } catch (JSONException e) {
                    String msg = String.format("Could not use %s.", key);
                    e.printStackTrace();
                }
            }

            vsm.updateSettings(context, defaultSettings);

            // The flag is set only after updateSettings returns; if that throws, the flag stays
            // false and the defaults are applied again on the next resume.
            vsm.setBooleanForKey(SETTINGS_INITIALIZED, true);
        }
    }

    /**
     * Turns SDK completion callbacks into promise outcomes.
     */
    private static class ICompleteListenerFactory {
        /**
         * A null error resolves null; otherwise it rejects with code "VGDError-" plus the error
         * code, for example "VGDError-404", and the SDK's message.
         */
        public static ICompleteListener makeICompleteListener(final Promise promise){
            return new ICompleteListener() {
                @Override
                public void onComplete(VGDError error) {
                    if (error == null) {
                        promise.resolve(null);
                    } else {
                        promise.reject("VGDError-"+error.getErrorCode(), error.getErrorMessage());
                    }
                }
            };
        }

        /**
         * Drops the VGDUser and passes only the error on, so a user-manager call can settle a
         * promise through makeICompleteListener.
         */
        public static IVGDUserManagerCompleteListener makeUserManagerCompleteListener(final ICompleteListener listener) {
            return new IVGDUserManagerCompleteListener() {
                @Override
                public void onComplete(VGDUser vgdUser, VGDError vgdError) {
                    listener.onComplete(vgdError);
                }
            };
        }
    }
}
