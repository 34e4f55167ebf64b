/*
 * Connects the Moloco publisher SDK to the AdPopcornSSP mediation layer for banner, interstitial,
 * interstitial video, rewarded video and two native-ad paths; the splash, modal and React Native
 * entry points have empty bodies. Each load method reads the ad unit id and markup from the first
 * AdNetworkData of the request and asks Moloco to create an ad object through a Kotlin callback.
 * It stores that object in a field, loads it with the markup, and relays the result to the
 * listener set earlier through the matching setter. The show methods use the stored object, and
 * the destroy methods release it. Calls share several pieces of state: the last AdNetworkData,
 * whose impression and click URLs feed tracking, per-format request codes, active and pending
 * flags with timeout runnables for the two video formats, and a process-wide flag set after a
 * successful SDK initialization. Work that touches views is posted to a main-looper Handler.
 */
package com.igaworks.ssp.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.igaworks.ssp.AdNetwork;
import com.igaworks.ssp.AdNetworkData;
import com.igaworks.ssp.AdRequestData;
import com.igaworks.ssp.AdSize;
import com.igaworks.ssp.BannerAdEventListener;
import com.igaworks.ssp.BiddingTokenCallback;
import com.igaworks.ssp.ConfigValueReader;
import com.igaworks.ssp.InterstitialAdEventListener;
import com.igaworks.ssp.InterstitialVideoAdEventListener;
import com.igaworks.ssp.Logger;
import com.igaworks.ssp.ModalAdEventListener;
import com.igaworks.ssp.NativeAdEventListener;
import com.igaworks.ssp.NetworkConfig;
import com.igaworks.ssp.ReactNativeAdEventListener;
import com.igaworks.ssp.RewardVideoAdEventListener;
import com.igaworks.ssp.SdkComponentHolder;
import com.igaworks.ssp.SdkInitListener;
import com.igaworks.ssp.SplashAdEventListener;
import com.igaworks.ssp.TrackingEvent.TrackingEventType;
import com.igaworks.ssp.UrlValidator;
import com.igaworks.ssp.ViewabilityManager;
import com.igaworks.ssp.part.banner.AdPopcornSSPBannerAd;
import com.igaworks.ssp.part.custom.AdPopcornSSPReactNativeAd;
import com.igaworks.ssp.part.interstitial.AdPopcornSSPInterstitialAd;
import com.igaworks.ssp.part.modalad.AdPopcornSSPModalAd;
import com.igaworks.ssp.part.nativead.AdPopcornSSPNativeAd;
import com.igaworks.ssp.part.nativead.AdPopcornSSPNativeAdView;
import com.igaworks.ssp.part.nativead.binder.MediationViewBinder;
import com.igaworks.ssp.part.nativead.binder.MolocoViewBinder;
import com.igaworks.ssp.part.splash.AdPopcornSSPSplashAd;
import com.igaworks.ssp.part.video.AdPopcornSSPInterstitialVideoAd;
import com.igaworks.ssp.part.video.AdPopcornSSPRewardVideoAd;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.Initialization;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoInitStatus;
import com.moloco.sdk.publisher.MolocoInitializationListener;
import com.moloco.sdk.publisher.NativeAd;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;
import com.moloco.sdk.publisher.init.MolocoInitParams;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;

import kotlin.Unit;

/**
 * Moloco SDK 어댑터.
 * Moloco는 native/banner/interstitial/rewardVideo/interstitialVideo를 지원한다.
 */
public class MolocoAdapter implements BaseMediationAdapter {
    
    /**
     * Set only by checkValidMediation; initializeSDK passes its own status lambda to Moloco
     * instead of this listener.
     */
    private MolocoInitializationListener initListener;
    
    /**
     * Used as the log tag and as the key under which the native root view is registered with, and
     * unregistered from, ViewabilityManager.
     */
    String appPlacementId;
    
    /**
     * Each relay below checks its listener for null and reads the field when the callback fires,
     * so a result that arrives before the setter runs is dropped without notice.
     */
    BannerAdEventListener bannerListener;
    InterstitialAdEventListener interstitialListener;
    InterstitialVideoAdEventListener interstitialVideoListener;
    NativeAdEventListener nativeListener;
    RewardVideoAdEventListener rewardVideoListener;
    
    /**
     * Holds the Context from the most recent load of any format. Tracking sends, layout inflation
     * and the ImageViews created for native media all use it.
     */
    private Context context;
    /**
     * Bound to the main looper at construction, so work posted from SDK callbacks or from image
     * threads runs on the UI thread, where Android requires view changes to happen. It also
     * schedules the two video timeouts.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private Banner banner;
    
    /**
     * Plain interstitial and interstitial video each keep their own InterstitialAd, so loading one
     * format does not replace the other's ad.
     */
    private InterstitialAd interstitial;
    
    private InterstitialAd interstitialVideoAd;
    /**
     * Built lazily on the first interstitial video load that has a positive timeout, then reused;
     * cancelTimeout(false) removes it from mainHandler.
     */
    private Runnable interstitialTimeoutTask;
    
    private RewardedInterstitialAd rewardedAd;
    /**
     * The rewarded-video counterpart of interstitialTimeoutTask, cancelled through
     * cancelTimeout(true).
     */
    private Runnable rewardTimeoutTask;
    
    private NativeAd nativeAd;
    /**
     * The root view that was registered for viewability, kept so destroyNativeAd can unregister
     * that same view.
     */
    private View nativeAdView;
    
    /**
     * Static, so it is shared by every adapter instance in the process. It is set only when Moloco
     * reports SUCCESS and lets later initializeSDK calls return at once.
     */
    private static boolean sdkInitialized = false;
    
    /**
     * The one MediationInfo passed to every Moloco call in this class: bid token, initialization
     * and each ad creation.
     */
    private static final MediationInfo mediationInfo = new MediationInfo("AdPopcornSSP");
    
    /**
     * AdNetworkData from the latest load of any format. Tracking callbacks read its URL lists when
     * they fire, so a later load of another format changes the URLs that an earlier ad reports.
     */
    AdNetworkData adData;
    
    /**
     * Request code of the latest load per format. The async callbacks read these fields, not the
     * captured parameter, so a second load before the first finishes makes both report the newer
     * code. The two video show methods overwrite their field with the show call's code.
     */
    int interstitialRequestCode = 0;
    int interstitialVideoRequestCode = 0;
    int rewardVideoRequestCode = 0;
    int bannerRequestCode = 0;
    
    /**
     * Pending stays true from load start until cancelTimeout; the timeout task reports failure
     * only while it is true. Active gates most reward listener calls. It turns true on load and
     * false on destroy or when the ad is hidden, so callbacks that arrive after either are
     * dropped.
     */
    private boolean rewardVideoPending = true;
    boolean rewardVideoActive = false;
    
    /**
     * Same pair of flags as the reward video ones, driven by the interstitial video load, show and
     * destroy methods and by cancelTimeout(false).
     */
    private boolean interstitialVideoPending = true;
    boolean interstitialVideoActive = false;
    
    @Override
    public void checkValidMediation() {
        // Creating an instance of a Moloco listener type forces that interface to resolve. If the
        // Moloco library is not on the classpath, this throws NoClassDefFoundError out of the
        // method, because nothing here catches it.
        initListener = new MolocoInitializationListener() {
            @Override
            public void onMolocoInitializationStatus(MolocoInitStatus status) {
            }
        };
    }
    
    @Override
    public void destroyBannerAd() {
        // Null-check, destroy, then clear the field, so repeated destroy calls do nothing.
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }
    
    @Override
    public void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }
    
    @Override
    public void destroyInterstitialVideoAd() {
        // The active flag is cleared first, so load or show callbacks still in flight from Moloco
        // find it false and skip the listener. cancelTimeout(false) then stops a scheduled timeout
        // from reporting a failure.
        interstitialVideoActive = false;
        cancelTimeout(false);
        if (interstitialVideoAd != null) {
            interstitialVideoAd.destroy();
            interstitialVideoAd = null;
        }
    }
    
    @Override
    public void destroyNativeAd() {
        // The view is unregistered before its reference is dropped, because unregister needs the
        // same placement id and view that bindNativeAdViews or inflateMediationView registered.
        if (nativeAdView != null) {
            ViewabilityManager.getInstance().unregister(appPlacementId, nativeAdView);
            nativeAdView = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
    
    @Override
    public void destroyRewardVideoAd() {
        // Same order as destroyInterstitialVideoAd, applied to the reward video flag, timer and
        // ad.
        rewardVideoActive = false;
        cancelTimeout(true);
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }
    
    @Override
    public void destroyModalAd() {
    }
    
    @Override
    public void destroyReactNativeAd() {
    }
    
    @Override
    public void destroySplashAd() {
    }
    
    public String getAPPlacementId() {
        return appPlacementId;
    }
    
    @Override
    public void getAsyncBiddingToken(Context context, BiddingTokenCallback callback) {
        try {
            Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter.getAsyncBiddingToken()");
            // Moloco returns the token asynchronously. A null or empty token counts as failure
            // even when error is null, so each Moloco result leads to exactly one of
            // onTokenReceived or onTokenFailed.
            Moloco.getBidToken(mediationInfo, context, (bidToken, error) -> {
                Logger.debug(appPlacementId, Thread.currentThread(),
                        "MolocoAdapter onBidTokenResult: " + (error == null ? "success" : error));
                if (callback != null) {
                    if (bidToken != null && !bidToken.isEmpty()) {
                        callback.onTokenReceived(bidToken);
                    } else {
                        callback.onTokenFailed();
                    }
                }
            });
        } catch (Throwable t) {
            // Covers synchronous throws, such as a missing Moloco class. The callback still gets
            // onTokenFailed, so the caller hears back instead of waiting on a result that will not
            // come.
            Logger.exception(Thread.currentThread(), t);
            if (callback != null) {
                callback.onTokenFailed();
            }
        }
    }
    
    @Override
    public void getAsyncBiddingToken(Context context, int requestCode, BiddingTokenCallback callback) {
    }
    
    @Override
    public String getBiddingToken(Context context) {
        // Moloco는 getAsyncBiddingToken 사용
        return "";
    }
    
    @Override
    public String getNetworkName() {
        return AdNetwork.MOLOCO.getName();
    }
    
    @Override
    public String getSDKVersion() {
        try {
            // Reads the public static SDK_VERSION_NAME by reflection, passing null to get because
            // the field is static. Every failure lands in the catch and the method returns N/A:
            // class absent, field absent, or a non-String value raising ClassCastException.
            Class clazz = Class.forName("com.moloco.sdk.BuildConfig");
            Field field = clazz.getField("SDK_VERSION_NAME");
            return (String) field.get(null);
        } catch (Throwable t) {
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter SDK not available or incompatible: "
                            + t.getClass().getSimpleName());
        }
        return "N/A";
    }
    
    @Override
    public void initializeSDK(Context context, NetworkConfig networkConfig, SdkInitListener listener) {
        try {
            // Either the static flag from an earlier success here or Moloco's own state skips a
            // second initialize. The listener is still told that initialization finished, as it is
            // on every exit path of this method.
            if (sdkInitialized || Moloco.isInitialized()) {
                Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter already initialized");
                if (listener != null) {
                    listener.onInitializationFinished();
                }
                return;
            }
            
            // A null networkConfig throws here; the catch below logs it and still notifies the
            // listener.
            String appKey = networkConfig.getValue("moloco_app_key");
            
            // A missing or empty app key ends setup without calling Moloco but still reports
            // finished, not failed, so the caller proceeds either way.
            if (appKey == null || appKey.isEmpty()) {
                Logger.error(appPlacementId, Thread.currentThread(), "MolocoAdapter initializeSDK failed: appKey is null");
                if (listener != null) {
                    listener.onInitializationFinished();
                }
                return;
            }
            
            Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter initializeSDK");
            
            // getApplicationContext gives Moloco the process-wide context rather than the caller's
            // component. The status lambda sets sdkInitialized only on SUCCESS. After a failure
            // the flag stays false, so a later call tries again, and the listener is notified in
            // both cases.
            Moloco.initialize(
                    new MolocoInitParams(context.getApplicationContext(), appKey, mediationInfo),
                    status -> {
                        if (status.getInitialization() == Initialization.SUCCESS) {
                            Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter SDK initialized");
                            sdkInitialized = true;
                        } else {
                            Logger.error(appPlacementId, Thread.currentThread(),
                                    "MolocoAdapter SDK init failed: " + status.getDescription());
                        }
                        if (listener != null) {
                            listener.onInitializationFinished();
                        }
                    });
        } catch (Throwable t) {
            Logger.exception(Thread.currentThread(), t);
            if (listener != null) {
                listener.onInitializationFinished();
            }
        }
    }
    
    @Override
    public void internalStopBannerAd() {
        // Delegates to stopBannerTimer, whose body is empty here, so stopping a banner changes no
        // state in this adapter.
        stopBannerTimer();
    }
    
    @Override
    public void loadInterstitial(Context context, AdPopcornSSPInterstitialAd adPopcornSSPInterstitialAd,
            AdRequestData adRequestData, boolean isImpression, int requestCode) {
        try {
            // The request code and context are stored before anything can throw, so the create and
            // load callbacks that run later report this request's code.
            interstitialRequestCode = requestCode;
            this.context = context;
            
            // Both helpers read the first AdNetworkData and return an empty string on any error.
            // The direct get(0) on the next line still throws on an empty list, and the catch
            // turns that into onLoadFailed carrying the exception message.
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.loadInterstitial() adUnitId: " + adUnitId);
            
            // Creation is asynchronous and takes a Kotlin callback, so every branch must return
            // Unit.INSTANCE. A creation error or a null ad ends the flow with onLoadFailed.
            // Otherwise the ad is stored before loading so that showInterstitial can find it.
            Moloco.createInterstitial(mediationInfo, adUnitId, null, (ad, createError) -> {
                if (createError != null || ad == null) {
                    Logger.error(appPlacementId, Thread.currentThread(),
                            "MolocoAdapter interstitial create failed: " + createError);
                    if (interstitialListener != null) {
                        interstitialListener.onLoadFailed(interstitialRequestCode, "create failed");
                    }
                    return Unit.INSTANCE;
                }
                
                interstitial = ad;
                
                // The markup from the bid response is passed to load, and success or failure is
                // relayed with the stored interstitialRequestCode.
                ad.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd loadedAd) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdLoadSuccess");
                        if (interstitialListener != null) {
                            interstitialListener.onLoadSuccess(interstitialRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdLoadFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdLoadFailed: " + error);
                        if (interstitialListener != null) {
                            interstitialListener.onLoadFailed(interstitialRequestCode,
                                    "load failed: " + error);
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            // Uses the requestCode parameter, which matches interstitialRequestCode because that
            // field is set on the first line of the try.
            Logger.exception(Thread.currentThread(), t);
            if (interstitialListener != null) {
                interstitialListener.onLoadFailed(requestCode, t.getMessage());
            }
        }
    }
    
    @Override
    public void loadInterstitialVideoAd(Context context, AdPopcornSSPInterstitialVideoAd adPopcornSSPInterstitialVideoAd,
            AdRequestData adRequestData, boolean isImpression, int requestCode) {
        try {
            // The flags are set before the timer is scheduled, so a timeout that fires sees both
            // as true. Example: a getNetworkScheduleTimeout() of 3000 runs the task 3000 ms later.
            // If Moloco answers after 1200 ms, cancelTimeout removes the task and clears pending,
            // and no timeout is reported.
            interstitialVideoActive = true;
            interstitialVideoPending = true;
            interstitialVideoRequestCode = requestCode;
            this.context = context;
            
            if (adPopcornSSPInterstitialVideoAd.getNetworkScheduleTimeout() > 0) {
                // The runnable is built once and reused. Its body reads the fields when it runs,
                // so it always checks the flags and code of the latest request.
                if (interstitialTimeoutTask == null) {
                    interstitialTimeoutTask = () -> {
                        // Pending is false once any load result has arrived, so a late run does
                        // nothing. Otherwise the task clears pending, removes any queued copy of
                        // itself, and reports time out if the ad is still active.
                        if (interstitialVideoPending) {
                            Logger.error(appPlacementId, Thread.currentThread(),
                                    String.format("Time out in : %s", getNetworkName()));
                            cancelTimeout(false);
                            if (interstitialVideoActive && interstitialVideoListener != null) {
                                interstitialVideoListener.onLoadFailed(interstitialVideoRequestCode, "time out");
                            }
                        }
                    };
                }
                // A zero or negative timeout skips scheduling entirely, so the load then has no
                // deadline from this adapter.
                mainHandler.postDelayed(interstitialTimeoutTask, adPopcornSSPInterstitialVideoAd.getNetworkScheduleTimeout());
            }
            
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.loadInterstitialVideoAd() adUnitId: " + adUnitId);
            
            // Same create-then-load flow as loadInterstitial, with two differences. Every outcome
            // first calls cancelTimeout(false). The listener is reached only while
            // interstitialVideoActive is true, so results after destroyInterstitialVideoAd are
            // dropped.
            Moloco.createInterstitial(mediationInfo, adUnitId, null, (ad, createError) -> {
                if (createError != null || ad == null) {
                    Logger.error(appPlacementId, Thread.currentThread(),
                            "MolocoAdapter IV create failed: " + createError);
                    cancelTimeout(false);
                    if (interstitialVideoActive && interstitialVideoListener != null) {
                        interstitialVideoListener.onLoadFailed(interstitialVideoRequestCode, "create failed");
                    }
                    return Unit.INSTANCE;
                }
                
                interstitialVideoAd = ad;
                
                ad.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd loadedAd) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdLoadSuccess");
                        cancelTimeout(false);
                        if (interstitialVideoActive && interstitialVideoListener != null) {
                            interstitialVideoListener.onLoadSuccess(interstitialVideoRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdLoadFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdLoadFailed: " + error);
                        cancelTimeout(false);
                        if (interstitialVideoActive && interstitialVideoListener != null) {
                            interstitialVideoListener.onLoadFailed(interstitialVideoRequestCode,
                                    "load failed: " + error);
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            // The timer is cancelled before the failure is reported, so it cannot deliver a second
            // failure for the same request.
            cancelTimeout(false);
            Logger.exception(Thread.currentThread(), t);
            if (interstitialVideoActive && interstitialVideoListener != null) {
                interstitialVideoListener.onLoadFailed(interstitialVideoRequestCode, t.getMessage());
            }
        }
    }
    
    @Override
    public void loadModalAd(Context context, AdRequestData adRequestData, int requestCode,
            AdPopcornSSPModalAd adPopcornSSPModalAd) {
    }
    
    @Override
    public void loadNativeAd(Context context, AdRequestData adRequestData, boolean isImpression,
            int requestCode, AdPopcornSSPNativeAd adPopcornSSPNativeAd) {
        try {
            // This path fills an existing layout by the ids in MolocoViewBinder. Without a binder
            // there is nothing to bind, so the method fails at once with code 3, before any field
            // is touched.
            MolocoViewBinder molocoViewBinder = adPopcornSSPNativeAd.getMolocoViewBinder();
            if (molocoViewBinder == null) {
                Logger.info(appPlacementId, Thread.currentThread(), "MolocoAdapter viewBinder is null");
                if (nativeListener != null) {
                    nativeListener.onLoadFailed(requestCode, 3, "viewBinder is null");
                }
                return;
            }
            
            this.context = context;
            
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.loadNativeAd() adUnitId: " + adUnitId);
            
            // Native failures pass a numeric code with the message: 2 for creation and load
            // failures, 1 when binding throws, 0 from the outer catch.
            Moloco.createNativeAd(mediationInfo, adUnitId, null, (ad, createError) -> {
                if (createError != null || ad == null) {
                    Logger.error(appPlacementId, Thread.currentThread(),
                            "MolocoAdapter native createNativeAd failed: " + createError);
                    if (nativeListener != null) {
                        nativeListener.onLoadFailed(requestCode, 2, "createNativeAd failed");
                    }
                    return Unit.INSTANCE;
                }
                
                nativeAd = ad;
                
                // The interaction listener is attached before load, so it is in place before
                // bindNativeAdViews wires clicks to handleGeneralAdClick and viewability to
                // handleImpression.
                ad.setInteractionListener(new NativeAd.InteractionListener() {
                    @Override
                    public void onImpressionHandled() {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native onImpressionHandled");
                        if (nativeListener != null) {
                            nativeListener.onImpression();
                        }
                        try {
                            // The listener hears the impression first. Then each impression URL
                            // from the shared adData that passes UrlValidator is sent through the
                            // tracking manager. Invalid URLs are skipped one by one, while a throw
                            // stops the remaining URLs and is only printed.
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter native imp url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onGeneralClickHandled() {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native onGeneralClickHandled");
                        if (nativeListener != null) {
                            nativeListener.onClicked();
                        }
                        try {
                            // Click tracking uses the same validation and error handling as
                            // impressions, reading getClickTrackingUrls from the same shared
                            // adData after the listener's onClicked.
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter native click url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                
                ad.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native onAdLoadSuccess");
                        try {
                            // bindNativeAdViews posts its view work to the main thread and
                            // returns. This catch therefore sees only errors raised before that
                            // post, and onLoadSuccess is sent before the views are actually
                            // filled.
                            bindNativeAdViews(adPopcornSSPNativeAd, molocoViewBinder);
                        } catch (Throwable t) {
                            Logger.exception(Thread.currentThread(), t);
                            if (nativeListener != null) {
                                nativeListener.onLoadFailed(requestCode, 1, t.getMessage());
                            }
                            return;
                        }
                        if (nativeListener != null) {
                            nativeListener.onLoadSuccess(requestCode);
                        }
                    }
                    
                    @Override
                    public void onAdLoadFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native onAdLoadFailed: " + error);
                        if (nativeListener != null) {
                            nativeListener.onLoadFailed(requestCode, 2, "load failed: " + error);
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            // Catches synchronous failures, such as an empty network data list at the get(0)
            // above, and reports them with code 0.
            Logger.exception(Thread.currentThread(), t);
            if (nativeListener != null) {
                nativeListener.onLoadFailed(requestCode, 0, t.getMessage());
            }
        }
    }
    
    @Override
    public void loadNativeAd(Context context, AdRequestData adRequestData, boolean isImpression,
            int requestCode, AdPopcornSSPNativeAdView adPopcornSSPNativeAdView) {
        try {
            // This path inflates a layout described by MediationViewBinder rather than binding
            // into an existing view. A missing binder fails with code 3.
            MediationViewBinder mediationViewBinder = adPopcornSSPNativeAdView.getMediationViewBinder();
            if (mediationViewBinder == null) {
                if (nativeListener != null) {
                    nativeListener.onLoadFailed(requestCode, 3, "MediationViewBinder is null");
                }
                return;
            }
            
            this.context = context;
            
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.loadNativeAd(View) adUnitId: " + adUnitId);
            
            // Mirrors the other loadNativeAd: same creation, interaction listener, tracking and
            // failure codes. On success it calls inflateMediationView instead of
            // bindNativeAdViews.
            Moloco.createNativeAd(mediationInfo, adUnitId, null, (ad, createError) -> {
                if (createError != null || ad == null) {
                    if (nativeListener != null) {
                        nativeListener.onLoadFailed(requestCode, 2, "createNativeAd failed");
                    }
                    return Unit.INSTANCE;
                }
                
                nativeAd = ad;
                
                ad.setInteractionListener(new NativeAd.InteractionListener() {
                    @Override
                    public void onImpressionHandled() {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native(View) onImpressionHandled");
                        if (nativeListener != null) {
                            nativeListener.onImpression();
                        }
                        try {
                            // Same impression tracking loop as the binder path, without per-URL
                            // log lines.
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onGeneralClickHandled() {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native(View) onGeneralClickHandled");
                        if (nativeListener != null) {
                            nativeListener.onClicked();
                        }
                        try {
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                
                ad.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native(View) onAdLoadSuccess");
                        try {
                            // As on the binder path, inflation runs in a posted task. Only errors
                            // thrown before the post reach this catch, and onLoadSuccess precedes
                            // the actual inflation.
                            inflateMediationView(adPopcornSSPNativeAdView);
                        } catch (Throwable t) {
                            if (nativeListener != null) {
                                nativeListener.onLoadFailed(requestCode, 1, t.getMessage());
                            }
                            return;
                        }
                        if (nativeListener != null) {
                            nativeListener.onLoadSuccess(requestCode);
                        }
                    }
                    
                    @Override
                    public void onAdLoadFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter native(View) onAdLoadFailed: " + error);
                        if (nativeListener != null) {
                            nativeListener.onLoadFailed(requestCode, 2, error.toString());
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            Logger.exception(Thread.currentThread(), t);
            if (nativeListener != null) {
                nativeListener.onLoadFailed(requestCode, 0, t.getMessage());
            }
        }
    }
    
    @Override
    public void loadReactNativeAd(Context context, AdRequestData adRequestData, boolean isImpression,
            int requestCode, AdPopcornSSPReactNativeAd adPopcornSSPReactNativeAd) {
    }
    
    @Override
    public void loadRewardVideoAd(Context context, AdPopcornSSPRewardVideoAd adPopcornSSPRewardVideoAd,
            AdRequestData adRequestData, boolean isImpression, int requestCode) {
        try {
            // Same flag, code and timeout setup as loadInterstitialVideoAd, applied to the reward
            // fields. With a timeout of 0, no timer is posted and only Moloco's own callbacks end
            // the request.
            rewardVideoActive = true;
            rewardVideoPending = true;
            rewardVideoRequestCode = requestCode;
            
            this.context = context;
            
            if (adPopcornSSPRewardVideoAd.getNetworkScheduleTimeout() > 0) {
                if (rewardTimeoutTask == null) {
                    // Same reusable timeout body as the interstitial video one, checking
                    // rewardVideoPending and reporting through rewardVideoListener.
                    rewardTimeoutTask = () -> {
                        if (rewardVideoPending) {
                            Logger.error(appPlacementId, Thread.currentThread(),
                                    String.format("Time out in : %s", getNetworkName()));
                            cancelTimeout(true);
                            if (rewardVideoActive && rewardVideoListener != null) {
                                rewardVideoListener.onLoadFailed(rewardVideoRequestCode, "time out");
                            }
                        }
                    };
                }
                mainHandler.postDelayed(rewardTimeoutTask, adPopcornSSPRewardVideoAd.getNetworkScheduleTimeout());
            }
            
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.loadRewardVideoAd() adUnitId: " + adUnitId);
            
            // Rewarded video uses Moloco's rewarded interstitial type. Creation, load,
            // cancelTimeout(true) on every outcome, and gating on rewardVideoActive follow
            // loadInterstitialVideoAd.
            Moloco.createRewardedInterstitial(mediationInfo, adUnitId, null, (ad, createError) -> {
                if (createError != null || ad == null) {
                    Logger.error(appPlacementId, Thread.currentThread(),
                            "MolocoAdapter RV create failed: " + createError);
                    cancelTimeout(true);
                    if (rewardVideoActive && rewardVideoListener != null) {
                        rewardVideoListener.onLoadFailed(rewardVideoRequestCode, "create failed");
                    }
                    return Unit.INSTANCE;
                }
                
                rewardedAd = ad;
                
                ad.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd loadedAd) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdLoadSuccess");
                        cancelTimeout(true);
                        if (rewardVideoActive && rewardVideoListener != null) {
                            rewardVideoListener.onLoadSuccess(rewardVideoRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdLoadFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdLoadFailed: " + error);
                        cancelTimeout(true);
                        if (rewardVideoActive && rewardVideoListener != null) {
                            rewardVideoListener.onLoadFailed(rewardVideoRequestCode,
                                    "load failed: " + error);
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            // Cancelling first keeps the timer from adding a second failure to this one.
            cancelTimeout(true);
            Logger.exception(Thread.currentThread(), t);
            if (rewardVideoActive && rewardVideoListener != null) {
                rewardVideoListener.onLoadFailed(rewardVideoRequestCode, t.getMessage());
            }
        }
    }
    
    @Override
    public void loadSplashAd(Context context, AdRequestData adRequestData, int requestCode,
            AdPopcornSSPSplashAd adPopcornSSPSplashAd) {
    }
    
    @Override
    public void onPauseBanner() {
    }
    
    @Override
    public void onResumeBanner() {
    }
    
    @Override
    public void pauseInterstitialVideoAd() {
    }
    
    @Override
    public void pauseRewardVideoAd() {
    }
    
    @Override
    public void resumeInterstitial() {
    }
    
    @Override
    public void resumeInterstitialVideoAd() {
    }
    
    @Override
    public void resumeRewardVideoAd() {
    }
    
    @Override
    public void setAPPlacementId(String appPlacementId) {
        // Log lines and ViewabilityManager registration use whatever id is set when they run. A
        // native view registered under one id is unregistered under the id current at
        // destroyNativeAd time.
        this.appPlacementId = appPlacementId;
    }
    
    @Override
    public void setBannerMediationAdapterEventListener(BannerAdEventListener bannerAdEventListener) {
        bannerListener = bannerAdEventListener;
    }
    
    @Override
    public void setCustomExtras(HashMap<String, Object> adNetworkCustomExtras) {
    }
    
    @Override
    public void setInterstitialMediationAdapterEventListener(
            InterstitialAdEventListener interstitialAdEventListener) {
        interstitialListener = interstitialAdEventListener;
    }
    
    @Override
    public void setInterstitialVideoMediationAdapterEventListener(
            InterstitialVideoAdEventListener interstitialVideoAdEventListener) {
        interstitialVideoListener = interstitialVideoAdEventListener;
    }
    
    @Override
    public void setModalAdMediationAdapterEventListener(ModalAdEventListener modalAdEventListener) {
    }
    
    @Override
    public void setNativeMediationAdapterEventListener(NativeAdEventListener nativeEventListener) {
        nativeListener = nativeEventListener;
    }
    
    @Override
    public void setReactNativeMediationAdapterEventListener(
            ReactNativeAdEventListener reactNativeAdEventListener) {
    }
    
    @Override
    public void setRewardVideoMediationAdapterEventListener(
            RewardVideoAdEventListener rewardVideoAdEventListener) {
        rewardVideoListener = rewardVideoAdEventListener;
    }
    
    @Override
    public void setSplashMediationAdapterEventListener(SplashAdEventListener splashAdEventListener) {
    }
    
    @Override
    public void showInterstitial(Context context, AdRequestData adRequestData, boolean isImpression,
            int requestCode) {
        try {
            Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter.showInterstitial()");
            
            // Showing needs an ad created by loadInterstitial that Moloco reports as loaded.
            // Otherwise onOpenFailed reports the code stored at load time, not this call's
            // requestCode.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show(new InterstitialAdShowListener() {
                    @Override
                    public void onAdShowSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdShowSuccess");
                        if (interstitialListener != null) {
                            // Opened is reported before the impression tracking URLs are sent. The
                            // video formats use the same order.
                            interstitialListener.onOpened(interstitialRequestCode);
                        }
                        try {
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdShowSuccess url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdShowFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdShowFailed: " + error);
                        if (interstitialListener != null) {
                            interstitialListener.onOpenFailed(interstitialRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdClicked(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdClicked");
                        if (interstitialListener != null) {
                            // The listener hears the click before the click tracking URLs from
                            // adData are sent.
                            interstitialListener.onClicked();
                        }
                        try {
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdClicked url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdHidden(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitial onAdHidden");
                        if (interstitialListener != null) {
                            interstitialListener.onClosed(0);
                        }
                    }
                });
            } else {
                if (interstitialListener != null) {
                    interstitialListener.onOpenFailed(interstitialRequestCode);
                }
            }
        } catch (Throwable t) {
            // A throw while showing becomes onOpenFailed with this call's requestCode.
            if (interstitialListener != null) {
                interstitialListener.onOpenFailed(requestCode);
            }
        }
    }
    
    @Override
    public void showInterstitialVideoAd(Context context, AdRequestData adRequestData,
            boolean isImpression, int requestCode) {
        try {
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.showInterstitialVideoAd()");
            
            // The show's requestCode replaces the load's code, so every show callback below
            // reports the code of this show call.
            interstitialVideoRequestCode = requestCode;
            
            if (interstitialVideoAd != null && interstitialVideoAd.isLoaded()) {
                interstitialVideoAd.show(new InterstitialAdShowListener() {
                    @Override
                    public void onAdShowSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdShowed");
                        // Opened and open-failed are gated on interstitialVideoActive, while click
                        // and close reach the listener whenever one is set.
                        if (interstitialVideoActive && interstitialVideoListener != null) {
                            interstitialVideoListener.onOpened(interstitialVideoRequestCode);
                        }
                        try {
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdShowSuccess url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdShowFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdShowFailed: " + error);
                        if (interstitialVideoActive && interstitialVideoListener != null) {
                            interstitialVideoListener.onOpenFailed(interstitialVideoRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdClicked(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdClicked");
                        if (interstitialVideoListener != null) {
                            interstitialVideoListener.onClickAd();
                        }
                        try {
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdClicked url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdHidden(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter interstitialVideo onAdHidden");
                        if (interstitialVideoListener != null) {
                            interstitialVideoListener.onClosed();
                        }
                        // Cleared after onClosed. Later callbacks for this ad, and the failure
                        // branch of a later show without a new load, stay silent until the next
                        // load sets the flag again.
                        interstitialVideoActive = false;
                    }
                });
            } else {
                if (interstitialVideoActive && interstitialVideoListener != null) {
                    interstitialVideoListener.onOpenFailed(interstitialVideoRequestCode);
                }
            }
        } catch (Throwable t) {
            if (interstitialVideoActive && interstitialVideoListener != null) {
                interstitialVideoListener.onOpenFailed(requestCode);
            }
        }
    }
    
    @Override
    public void showModalAd(Context context, AdRequestData adRequestData, int requestCode,
            AdPopcornSSPModalAd adPopcornSSPModalAd) {
    }
    
    @Override
    public void showRewardVideoAd(Context context, AdRequestData adRequestData, boolean isImpression,
            int requestCode) {
        try {
            Logger.debug(appPlacementId, Thread.currentThread(), "MolocoAdapter.showRewardVideoAd()");
            
            // As with interstitial video, the show's code becomes the code every reward show
            // callback reports.
            rewardVideoRequestCode = requestCode;
            
            // Requires an ad from loadRewardVideoAd that Moloco reports as loaded. Otherwise the
            // open failure is reported only while rewardVideoActive is true.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                rewardedAd.show(new RewardedInterstitialAdShowListener() {
                    @Override
                    public void onAdShowSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdShowSuccess");
                        if (rewardVideoActive && rewardVideoListener != null) {
                            rewardVideoListener.onOpened(rewardVideoRequestCode);
                        }
                        try {
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdShowSuccess url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdShowFailed(MolocoAdError error) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdShowFailed: " + error);
                        if (rewardVideoActive && rewardVideoListener != null) {
                            rewardVideoListener.onOpenFailed(rewardVideoRequestCode);
                        }
                    }
                    
                    @Override
                    public void onAdClicked(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdClicked");
                        // Click and close are not gated on rewardVideoActive; open, open-failed
                        // and load results are.
                        if (rewardVideoListener != null) {
                            rewardVideoListener.onClickAd();
                        }
                        try {
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdClicked url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdHidden(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onAdHidden");
                        if (rewardVideoListener != null) {
                            rewardVideoListener.onClosed();
                        }
                        // Cleared after the close is relayed, so callbacks arriving after the ad
                        // is hidden no longer pass the active check.
                        rewardVideoActive = false;
                    }
                    
                    @Override
                    public void onRewardedVideoStarted(MolocoAd ad) {
                        // Start and completion are only logged. The reward itself reaches the
                        // listener only through onUserRewarded below.
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onRewardedVideoStarted");
                    }
                    
                    @Override
                    public void onRewardedVideoCompleted(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onRewardedVideoCompleted");
                    }
                    
                    @Override
                    public void onUserRewarded(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter rewardVideoAd onUserRewarded");
                        if (rewardVideoListener != null) {
                            // Reports the reward with Moloco's network code and true. Like click
                            // and close, it is not gated on rewardVideoActive.
                            rewardVideoListener.onRewarded(AdNetwork.MOLOCO.getCode(), true);
                        }
                    }
                });
            } else {
                if (rewardVideoActive && rewardVideoListener != null) {
                    rewardVideoListener.onOpenFailed(rewardVideoRequestCode);
                }
            }
        } catch (Throwable t) {
            if (rewardVideoActive && rewardVideoListener != null) {
                rewardVideoListener.onOpenFailed(requestCode);
            }
        }
    }
    
    @Override
    public void startBannerAd(Context context, AdSize adSize, AdPopcornSSPBannerAd adPopcornSSPBannerAd,
            AdRequestData adRequestData, boolean isRestartableBanner, int requestCode) {
        try {
            // Banner has no timeout or active flag. Every result goes straight to bannerListener
            // with the stored bannerRequestCode.
            bannerRequestCode = requestCode;
            this.context = context;
            
            String adUnitId = getAdUnitId(adRequestData);
            String adMarkup = getAdMarkup(adRequestData);
            adData = adRequestData.getAdNetworkDataList().get(0);
            
            Logger.debug(appPlacementId, Thread.currentThread(),
                    "MolocoAdapter.startBannerAd() adUnitId: " + adUnitId);
            
            // createBanner hands back a Banner view. The show listener is attached and the view is
            // posted for attachment before load is called, so the listener is in place when
            // content starts to arrive.
            Moloco.createBanner(mediationInfo, adUnitId, null, (createdBanner, createError) -> {
                if (createError != null || createdBanner == null) {
                    Logger.error(appPlacementId, Thread.currentThread(),
                            "MolocoAdapter banner createBanner failed: " + createError);
                    if (bannerListener != null) {
                        bannerListener.onLoadFailed(bannerRequestCode, "createBanner failed");
                    }
                    return Unit.INSTANCE;
                }
                
                banner = createdBanner;
                
                createdBanner.setAdShowListener(new BannerAdShowListener() {
                    @Override
                    public void onAdShowSuccess(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdShowSuccess");
                        try {
                            // Banner impressions are tracked here only. The listener gets no
                            // impression or opened call, only load results and clicks.
                            if (adData != null && (adData.getImpressionTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getImpressionTrackingUrls().size(); i++) {
                                    String url = adData.getImpressionTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdShowSuccess url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onAdShowFailed(MolocoAdError error) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdShowFailed");
                        if (bannerListener != null) {
                            // A show failure reaches the listener through onLoadFailed, carrying
                            // the SDK error's description.
                            bannerListener.onLoadFailed(bannerRequestCode, error.getDescription());
                        }
                    }
                    
                    @Override
                    public void onAdHidden(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdHidden");
                    }
                    
                    @Override
                    public void onAdClicked(MolocoAd ad) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdClicked");
                        try {
                            // On banners the tracking URLs are sent first and the listener's
                            // onClicked follows, the reverse of the other formats.
                            if (adData != null && (adData.getClickTrackingUrls() != null)) {
                                for (int i = 0; i < adData.getClickTrackingUrls().size(); i++) {
                                    String url = adData.getClickTrackingUrls().get(i);
                                    if (UrlValidator.isValid(url)) {
                                        Logger.info(appPlacementId, Thread.currentThread(),
                                                "MolocoAdapter onAdClicked url : " + url);
                                        SdkComponentHolder.getInstance().getTrackingManager().sendEvent(context, TrackingEventType.IMPRESSION, url);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        if (bannerListener != null) {
                            bannerListener.onClicked();
                        }
                    }
                });
                
                // Attachment is posted to the main thread because Android views may only be
                // changed there. MATCH_PARENT width with WRAP_CONTENT height lets the banner fill
                // the container's width and size its own height. The lambda reads the banner field
                // when it runs, not createdBanner.
                mainHandler.post(() -> {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    adPopcornSSPBannerAd.addView(banner, layoutParams);
                });

                // load is called right after the post is queued, so loading may start before the
                // view is attached; the two proceed independently.
                createdBanner.load(adMarkup, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd loadedAd) {
                        Logger.debug(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdLoadSuccess");
                        if (bannerListener != null) {
                            bannerListener.onLoadSuccess(bannerRequestCode);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(MolocoAdError loadError) {
                        Logger.error(appPlacementId, Thread.currentThread(),
                                "MolocoAdapter banner onAdLoadFailed: " + loadError);
                        if (bannerListener != null) {
                            bannerListener.onLoadFailed(bannerRequestCode, "load failed: " + loadError);
                        }
                    }
                });
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            Logger.exception(Thread.currentThread(), t);
            if (bannerListener != null) {
                // Synchronous failures, such as an empty network data list, are reported with the
                // parameter requestCode, which equals bannerRequestCode set at the top.
                bannerListener.onLoadFailed(requestCode, t.getMessage());
            }
        }
    }
    
    public void stopBannerTimer() {
    }
    
    final void bindNativeAdViews(AdPopcornSSPNativeAd adPopcornSSPNativeAd,
            MolocoViewBinder molocoViewBinder) {
        // Returns quietly when the ad or its assets are missing, for example after
        // destroyNativeAd. The caller then still reports load success, because nothing was thrown.
        if (nativeAd == null || nativeAd.getAssets() == null) {
            return;
        }
        
        // Assets are read once before posting, so the UI task fills every view from the same
        // Assets object.
        final NativeAd.Assets assets = nativeAd.getAssets();
        
        mainHandler.post(() -> {
            try {
                // Each binder id is resolved with findViewById on the AdPopcornSSPNativeAd
                // container. The root is kept in nativeAdView for the later unregister, even when
                // the lookup returned null.
                View nativeAdViewRoot = adPopcornSSPNativeAd.findViewById(molocoViewBinder.nativeAdViewId);
                nativeAdView = nativeAdViewRoot;
                
                // Each text field is filled only when its binder id is non-zero, the asset is
                // present and the view exists. A binder can therefore leave optional ids at 0.
                if (molocoViewBinder.titleViewId != 0 && assets.getTitle() != null) {
                    TextView titleView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.titleViewId);
                    if (titleView != null) {
                        titleView.setText(assets.getTitle());
                    }
                }
                
                if (molocoViewBinder.descriptionViewId != 0 && assets.getDescription() != null) {
                    TextView descView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.descriptionViewId);
                    if (descView != null) {
                        descView.setText(assets.getDescription());
                    }
                }
                
                if (molocoViewBinder.sponsorViewId != 0 && assets.getSponsorText() != null) {
                    TextView sponsorView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.sponsorViewId);
                    if (sponsorView != null) {
                        sponsorView.setText(assets.getSponsorText());
                    }
                }
                
                if (molocoViewBinder.callToActionViewId != 0 && assets.getCallToActionText() != null) {
                    TextView ctaView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.callToActionViewId);
                    if (ctaView != null) {
                        ctaView.setText(assets.getCallToActionText());
                    }
                }
                
                if (molocoViewBinder.iconViewId != 0 && assets.getIconUri() != null) {
                    // The icon is fetched on a background thread by loadImageInto; the view stays
                    // as laid out until the bitmap arrives.
                    ImageView iconView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.iconViewId);
                    if (iconView != null) {
                        loadImageInto(assets.getIconUri(), iconView);
                    }
                }
                
                if (molocoViewBinder.mediaViewId != 0) {
                    FrameLayout mediaContainer = adPopcornSSPNativeAd.findViewById(molocoViewBinder.mediaViewId);
                    if (mediaContainer != null) {
                        // A Moloco media view takes priority over the main image. It is first
                        // detached from any current parent, because an Android View can have only
                        // one parent and addView throws otherwise. The container is then emptied,
                        // so repeated binds do not stack children.
                        if (assets.getMediaView() != null) {
                            View mediaView = assets.getMediaView();
                            if (mediaView.getParent() != null) {
                                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                            }
                            mediaContainer.removeAllViews();
                            mediaContainer.addView(mediaView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                        } else if (assets.getMainImageUri() != null) {
                            // Fallback when there is no media view: a new ImageView built from the
                            // stored context, FIT_CENTER keeping the whole image inside the
                            // container, with the bitmap set later by loadImageInto.
                            ImageView mainImage = new ImageView(context);
                            mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            mediaContainer.removeAllViews();
                            mediaContainer.addView(mainImage, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            loadImageInto(assets.getMainImageUri(), mainImage);
                        }
                    }
                }
                
                // 클릭 리스너 등록
                View.OnClickListener clickListener = v -> {
                    // Every clickable area routes to handleGeneralAdClick. The null check covers
                    // clicks that arrive after destroyNativeAd has cleared nativeAd.
                    if (nativeAd != null) {
                        nativeAd.handleGeneralAdClick();
                    }
                };
                
                // Root, call-to-action and media container all get the same listener; any of them
                // missing is skipped.
                if (nativeAdViewRoot != null) {
                    nativeAdViewRoot.setOnClickListener(clickListener);
                }
                if (molocoViewBinder.callToActionViewId != 0) {
                    View ctaView = adPopcornSSPNativeAd.findViewById(molocoViewBinder.callToActionViewId);
                    if (ctaView != null) {
                        ctaView.setOnClickListener(clickListener);
                    }
                }
                if (molocoViewBinder.mediaViewId != 0) {
                    View mediaContainer = adPopcornSSPNativeAd.findViewById(molocoViewBinder.mediaViewId);
                    if (mediaContainer != null) {
                        mediaContainer.setOnClickListener(clickListener);
                    }
                }
                
                // Viewability 조건 충족 시 handleImpression 호출
                if (nativeAdViewRoot != null && nativeAd != null) {
                    // Registered under appPlacementId with STANDARD criteria. Moloco's
                    // handleImpression is called when ViewabilityManager reports the criteria met,
                    // not when the ad loads.
                    ViewabilityManager.getInstance().register(appPlacementId, nativeAdViewRoot,
                            ViewabilityManager.ImpressionCriteria.STANDARD,
                            (view, visibilityPercentage, measuredAt) -> {
                                Logger.debug(appPlacementId, Thread.currentThread(),
                                        "MolocoAdapter native viewability met, calling handleImpression");
                                if (nativeAd != null) {
                                    nativeAd.handleImpression();
                                }
                            });
                }
                
                if (nativeAdViewRoot != null) {
                    // The root is made visible only at the end of the posted task, after its
                    // fields, clicks and viewability are set up.
                    nativeAdViewRoot.setVisibility(View.VISIBLE);
                }
            } catch (Throwable t) {
                // Errors inside the posted task are only logged; the listener was already told
                // that the load succeeded.
                Logger.exception(Thread.currentThread(), t);
            }
        });
    }
    
    /**
     * AdPopcornSSPNativeAdView 경로 (MediationViewBinder 사용).
     */
    private void inflateMediationView(AdPopcornSSPNativeAdView adPopcornSSPNativeAdView) {
        // Same early return as bindNativeAdViews, so a destroyed ad leaves the container
        // untouched.
        if (nativeAd == null || nativeAd.getAssets() == null) {
            return;
        }
        
        final NativeAd.Assets assets = nativeAd.getAssets();
        final MediationViewBinder mediationViewBinder = adPopcornSSPNativeAdView.getMediationViewBinder();
        
        mainHandler.post(() -> {
            try {
                // Inflating with a null parent ignores the root's layout_ attributes, and the
                // later addView gives it default layout params. hideOptionalViews receives the
                // fresh view before any field is filled.
                View adView = LayoutInflater.from(context).inflate(mediationViewBinder.layoutResId, null);
                mediationViewBinder.hideOptionalViews(adView);
                
                // Same fill rule as the binder path: a non-zero id, a present asset and a found
                // view, with body and sponsored ids in place of description and sponsor.
                if (mediationViewBinder.titleViewId != 0 && assets.getTitle() != null) {
                    TextView tv = adView.findViewById(mediationViewBinder.titleViewId);
                    if (tv != null) tv.setText(assets.getTitle());
                }
                
                if (mediationViewBinder.bodyViewId != 0 && assets.getDescription() != null) {
                    TextView tv = adView.findViewById(mediationViewBinder.bodyViewId);
                    if (tv != null) tv.setText(assets.getDescription());
                }
                
                if (mediationViewBinder.sponsoredViewId != 0 && assets.getSponsorText() != null) {
                    TextView tv = adView.findViewById(mediationViewBinder.sponsoredViewId);
                    if (tv != null) tv.setText(assets.getSponsorText());
                }
                
                if (mediationViewBinder.callToActionViewId != 0 && assets.getCallToActionText() != null) {
                    TextView tv = adView.findViewById(mediationViewBinder.callToActionViewId);
                    if (tv != null) tv.setText(assets.getCallToActionText());
                }
                
                if (mediationViewBinder.iconViewId != 0 && assets.getIconUri() != null) {
                    ImageView iv = adView.findViewById(mediationViewBinder.iconViewId);
                    if (iv != null) loadImageInto(assets.getIconUri(), iv);
                }
                
                if (mediationViewBinder.mediaContainerViewId != 0) {
                    FrameLayout mediaContainer = adView.findViewById(mediationViewBinder.mediaContainerViewId);
                    if (mediaContainer != null) {
                        // Same media handling as bindNativeAdViews: the media view first, detached
                        // from any old parent, otherwise a FIT_CENTER main image filled
                        // asynchronously.
                        if (assets.getMediaView() != null) {
                            View mediaView = assets.getMediaView();
                            if (mediaView.getParent() != null) {
                                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                            }
                            mediaContainer.removeAllViews();
                            mediaContainer.addView(mediaView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                        } else if (assets.getMainImageUri() != null) {
                            ImageView mainImage = new ImageView(context);
                            mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            mediaContainer.removeAllViews();
                            mediaContainer.addView(mainImage, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            loadImageInto(assets.getMainImageUri(), mainImage);
                        }
                    }
                }
                
                // 클릭 리스너
                View.OnClickListener clickListener = v -> {
                    if (nativeAd != null) {
                        nativeAd.handleGeneralAdClick();
                    }
                };
                
                // On this path the whole inflated view and the call-to-action are clickable; the
                // media container gets no listener of its own.
                adView.setOnClickListener(clickListener);
                if (mediationViewBinder.callToActionViewId != 0) {
                    View ctaView = adView.findViewById(mediationViewBinder.callToActionViewId);
                    if (ctaView != null) ctaView.setOnClickListener(clickListener);
                }
                
                // Existing children are removed first, so a reload replaces the previous ad view.
                // nativeAdView then points at the new view for destroyNativeAd.
                adPopcornSSPNativeAdView.removeAllViews();
                adPopcornSSPNativeAdView.addView(adView);
                nativeAdView = adView;
                
                if (nativeAd != null) {
                    // Registration uses the inflated view itself, which is also the view
                    // destroyNativeAd later unregisters.
                    ViewabilityManager.getInstance().register(appPlacementId, adView,
                            ViewabilityManager.ImpressionCriteria.STANDARD,
                            (view, visibilityPercentage, measuredAt) -> {
                                if (nativeAd != null) {
                                    nativeAd.handleImpression();
                                }
                            });
                }
            } catch (Throwable t) {
                Logger.exception(Thread.currentThread(), t);
            }
        });
    }
    
    /**
     * URL에서 이미지를 비동기로 로드 (file:// 및 http(s):// 지원).
     */
    private void loadImageInto(Uri uri, ImageView imageView) {
        // Each call starts its own thread because network and file reads must stay off the UI
        // thread; only setImageBitmap is posted back through mainHandler.
        new Thread(() -> {
            try {
                Bitmap bitmap = null;
                String scheme = uri.getScheme();
                if (scheme != null && !"file".equals(scheme)) {
                    InputStream is = new URL(uri.toString()).openStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } else {
                    String path = (uri.getPath() != null) ? uri.getPath() : uri.toString();
                    bitmap = BitmapFactory.decodeFile(path);
                }
                // decodeStream and decodeFile return null for data they cannot decode, in which
                // case the ImageView is left as it was.
                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    mainHandler.post(() -> imageView.setImageBitmap(finalBitmap));
                }
            } catch (Throwable t) {
                Logger.exception(Thread.currentThread(), t);
            }
        }).start();
    }
    
    private String getAdMarkup(AdRequestData adRequestData) {
        try {
            // Any error, such as a null request, an empty list or a null entry, yields an empty
            // string, which the load methods still pass to Moloco.
            return adRequestData.getAdNetworkDataList().get(0).getAdMarkup();
        } catch (Throwable t) {
            return "";
        }
    }
    
    private String getAdUnitId(AdRequestData adRequestData) {
        try {
            // Reads moloco_ad_unit_id from the first entry's extra params through
            // ConfigValueReader, with the same empty-string fallback on any error.
            return ConfigValueReader.getValue(adRequestData.getAdNetworkDataList().get(0).getExtraParams(), "moloco_ad_unit_id");
        } catch (Throwable t) {
            return "";
        }
    }
    
    /**
     * Clears the matching pending flag and removes every queued copy of that format's timeout
     * runnable. A runnable that was never built is skipped by the null check, and any error is
     * swallowed, so callers can use it on every load, result and destroy path.
     */
    private void cancelTimeout(boolean isRewardVideo) {
        try {
            if (isRewardVideo) {
                rewardVideoPending = false;
                if (mainHandler != null && rewardTimeoutTask != null) {
                    mainHandler.removeCallbacks(rewardTimeoutTask);
                }
            } else {
                interstitialVideoPending = false;
                if (mainHandler != null && interstitialTimeoutTask != null) {
                    mainHandler.removeCallbacks(interstitialTimeoutTask);
                }
            }
        } catch (Throwable ignored) {}
    }
}
