/*
 * Exposes the SDK's login, benefit hub, interstitial, native ad dialog and entry point features to
 * JavaScript as promise-based React Native methods. Most methods check their arguments, the
 * current activity and ZenvitecSdk.isLoggedIn on the calling thread, then post the SDK work to the
 * activity's UI thread. There, either direct results or SDK listener callbacks settle the promise.
 * State shared across calls is currentUserId, which lets a repeat login be skipped; the
 * interstitial field, which blocks a second interstitial while one is loading or showing; and
 * DravolioBuzzCtaView.ctaTextOverride, which carries the requested call-to-action text to the ad
 * views. Debug events go through AdDebugEmitter, which is attached to the React context when the
 * module is constructed.
 */
package com.dravolio

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.zenvitec.buzzbenefit.BuzzAdError
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHub
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHubConfig
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHubPage
import com.zenvitec.buzzbenefit.interstitial.BuzzInterstitial
import com.zenvitec.buzzbenefit.interstitial.BuzzInterstitialListener
import com.zenvitec.entrypoint.BuzzEntryPoint
import com.zenvitec.entrypoint.BuzzEntryPointType
import com.zenvitec.sdk.ZenvitecSdk
import com.zenvitec.sdk.ZenvitecSdkLoginListener
import com.zenvitec.sdk.ZenvitecSdkUser
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/**
 * Bridges the Zenvitec SDK to JS under the name "ZenvitecModule". Every method except login rejects
 * with NOT_LOGGED_IN until the SDK reports a login. Each call settles its promise exactly once on
 * each path.
 */
class ZenvitecModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // 디버그 이벤트 emitter 를 React context 에 연결.
    init { AdDebugEmitter.attach(reactContext) }

    /**
     * Holds the id of the last login that succeeded through this module. login compares against it
     * to decide whether it can skip the SDK call.
     */
    private var currentUserId: String? = null

    /**
     * React Native exposes the module to JavaScript under this returned name, so the JavaScript
     * side must look it up by the same string.
     */
    override fun getName(): String {
        return "ZenvitecModule"
    }

    @ReactMethod
    fun login(userInfo: ReadableMap, promise: Promise) {
        try {
            // userId may arrive as a string or a number. A number goes through Long, which
            // truncates toward zero, so 12345.0 becomes "12345" and 12.9 becomes "12". A missing
            // key, any other type or a null string all end as "".
            val userId = if (userInfo.hasKey("userId") && userInfo.getType("userId") == ReadableType.String) {
                userInfo.getString("userId") ?: ""
            } else if (userInfo.hasKey("userId") && userInfo.getType("userId") == ReadableType.Number) {
                userInfo.getDouble("userId").toLong().toString()
            } else {
                ""
            }

            // The empty check covers every bad case at once: a missing key, a wrong type, a null
            // value or an explicit "".
            if (userId.isEmpty()) {
                promise.reject("MISSING_USER_ID", "userId is required")
                return
            }

            // A repeat login with the same id resolves without calling the SDK. currentUserId is
            // set only in onSuccess, so a failed login or a different id always goes through
            // ZenvitecSdk.login again. It is held in memory only, so a new module instance logs in
            // again on its first call.
            if (ZenvitecSdk.isLoggedIn() && currentUserId == userId) {
                promise.resolve(true)
                return
            }

            // Gender is matched case-insensitively, so "female" uppercases to FEMALE and "m" to
            // MALE. Any other value, such as "x", becomes null and is dropped from the user rather
            // than failing the login.
            val gender: ZenvitecSdkUser.Gender? = if (userInfo.hasKey("gender") && !userInfo.isNull("gender")) {
                when (userInfo.getString("gender")?.uppercase()) {
                    "M", "MALE" -> ZenvitecSdkUser.Gender.MALE
                    "F", "FEMALE" -> ZenvitecSdkUser.Gender.FEMALE
                    else -> null
                }
            } else {
                null
            }

            val birthYear: Int? = if (userInfo.hasKey("birthYear") && !userInfo.isNull("birthYear")) {
                // A birthYear of zero or below is dropped, so 0 is treated the same as a missing
                // birth year.
                userInfo.getInt("birthYear").takeIf { it > 0 }
            } else {
                null
            }

            // Picks the constructor overload that matches which optional fields are present. When
            // only a birth year is given, gender is passed as an explicit null.
            val zenvitecUser = when {
                gender != null && birthYear != null -> ZenvitecSdkUser(userId, gender, birthYear)
                gender != null -> ZenvitecSdkUser(userId, gender)
                birthYear != null -> ZenvitecSdkUser(userId, null, birthYear)
                else -> ZenvitecSdkUser(userId)
            }

            // The request event is emitted before the SDK call, so it appears even when no
            // callback follows.
            AdDebugEmitter.emit("android-login", "request", mapOf(
                "userId" to userId, "gender" to (gender?.toString()), "birthYear" to birthYear
            ))
            // The promise is settled only from these two callbacks. If neither fires, the
            // JavaScript call stays pending.
            ZenvitecSdk.login(zenvitecUser, object : ZenvitecSdkLoginListener {
                override fun onSuccess() {
                    // The id is recorded before resolving, so a login that JavaScript issues after
                    // awaiting this one sees the id and takes the shortcut.
                    currentUserId = userId
                    AdDebugEmitter.emit("android-login", "success", mapOf("userId" to userId))
                    promise.resolve(true)
                }

                override fun onFailure(errorType: ZenvitecSdkLoginListener.ErrorType) {
                    AdDebugEmitter.emit("android-login", "failure", mapOf(
                        "userId" to userId, "errorType" to errorType.toString()
                    ))
                    promise.reject("LOGIN_ERROR", "Failed to login user: $errorType")
                }
            })
        } catch (e: Exception) {
            // Catches only exceptions thrown synchronously while reading the map or starting the
            // SDK call. Failures reported later arrive through onFailure instead.
            promise.reject("ERROR", "Failed to login: ${e.message}", e)
        }
    }

    @ReactMethod
    fun showBenefitHub(page: String?, promise: Promise) {
        try {
            // getCurrentActivity returns null when the React context has no current activity, and
            // the method rejects with NO_ACTIVITY in that case.
            val activity: Activity? = getCurrentActivity()

            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            if (!ZenvitecSdk.isLoggedIn()) {
                promise.reject("NOT_LOGGED_IN", "User is not logged in")
                return
            }

            // page is matched case-insensitively. null, "" or "benefit_hub" open the hub with no
            // redirect, "history" maps to HISTORY, and any unknown name rejects before any UI work
            // is posted.
            val targetPage = when (page?.uppercase()) {
                null, "", "BENEFIT_HUB" -> null
                "MISSION_PACK" -> BuzzBenefitHubPage.MISSION_PACK
                "LUCKY_BOX" -> BuzzBenefitHubPage.LUCKY_BOX
                "HISTORY" -> BuzzBenefitHubPage.HISTORY
                else -> {
                    promise.reject("INVALID_PAGE", "Unknown BenefitHub page: $page")
                    return
                }
            }

            // This block runs later on the UI thread, after the outer try has already returned.
            // Its own catch is therefore what reports SHOW_ERROR.
            activity.runOnUiThread {
                try {
                    val configBuilder = BuzzBenefitHubConfig.Builder()
                    // Redirect query params are added to the config only when a specific page was
                    // chosen.
                    targetPage?.let { configBuilder.queryParams(it.toRedirectQueryParams()) }
                    val config = configBuilder.build()
                    BuzzBenefitHub.show(activity, config)
                    // The promise resolves as soon as show returns, not when the hub is closed.
                    promise.resolve(true)
                } catch (e: Exception) {
                    promise.reject("SHOW_ERROR", "Failed to show BenefitHub: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to show BenefitHub: ${e.message}", e)
        }
    }

    /**
     * Non-null from a successful build until the ad fails to load, fails to show, or closes. While
     * it is set, further showInterstitial calls resolve false without loading anything.
     */
    var interstitial: BuzzInterstitial? = null

    @ReactMethod
    fun showInterstitial(
        unitId: String?,
        type: String?,
        ctaText: String?,
        promise: Promise
    ) {
        try {
            // The checks run in a fixed order: unit id, activity, login, then busy. The first one
            // that fails decides the rejection code.
            if (unitId == null || unitId.isEmpty()) {
                promise.reject("MISSING_UNIT_ID", "unitId is required for interstitial ad")
                return
            }

            val activity: Activity? = getCurrentActivity()

            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            if (!ZenvitecSdk.isLoggedIn()) {
                promise.reject("NOT_LOGGED_IN", "User is not logged in")
                return
            }

            // resolve(false) reports that an interstitial is already in progress, as distinct from
            // an error.
            if (interstitial != null) {
                promise.resolve(false)
                return
            }

            val builder = BuzzInterstitial.Builder(unitId)
            // type is matched case-insensitively. null, "" or "dialog" build a dialog,
            // "bottom_sheet" builds a bottom sheet, and any other value rejects before
            // interstitial is assigned, so no state needs resetting.
            val buzzInterstitial = when (type?.uppercase()) {
                null, "", "DIALOG" -> builder.buildDialog()
                "BOTTOM_SHEET" -> builder.buildBottomSheet()
                else -> {
                    promise.reject("INVALID_TYPE", "Unknown interstitial type: $type")
                    return
                }
            }

            // A null build result rejects without reserving the interstitial slot.
            if (buzzInterstitial == null) {
                promise.reject("BUILD_ERROR", "Failed to build interstitial")
                return
            }

            // The field is assigned before load starts, so a second call that arrives while the ad
            // is still loading sees it and resolves false.
            this.interstitial = buzzInterstitial
            // ctaTextOverride lives on DravolioBuzzCtaView and is shared with the native ad dialog.
            // A blank ctaText counts as none. Every path that ends this interstitial resets it to
            // null.
            DravolioBuzzCtaView.ctaTextOverride = ctaText?.takeIf { it.isNotBlank() }

            AdDebugEmitter.emit("android-interstitial", "request", mapOf(
                "unitId" to unitId, "type" to (type ?: "DIALOG")
            ))
            // Loading starts on the UI thread. Each path through the listener below either settles
            // the promise or only clears state.
            activity.runOnUiThread {
                buzzInterstitial.load(object : BuzzInterstitialListener() {
                    override fun onAdLoaded() {
                        AdDebugEmitter.emit("android-interstitial", "loaded (STS가 광고 내려줌)", mapOf("unitId" to unitId))
                        try {
                            buzzInterstitial.show(activity)
                            // The promise resolves once show returns. onAdClosed later only clears
                            // state and settles nothing.
                            promise.resolve(true)
                        } catch (e: Exception) {
                            // Clearing both the slot and the CTA override lets the next
                            // showInterstitial call start fresh.
                            interstitial = null
                            DravolioBuzzCtaView.ctaTextOverride = null
                            promise.reject("SHOW_ERROR", "Failed to show interstitial: ${e.message}", e)
                        }
                    }

                    override fun onAdLoadFailed(error: BuzzAdError?) {
                        AdDebugEmitter.emit("android-interstitial", "load-failed (no-fill 등)", mapOf(
                            "unitId" to unitId, "errorType" to error?.type?.toString()
                        ))
                        interstitial = null
                        DravolioBuzzCtaView.ctaTextOverride = null
                        // error may be null. In that case the message reads "null" and no
                        // throwable is attached to the rejection.
                        promise.reject("LOAD_ERROR", "Failed to load interstitial: ${error?.type}", error)
                    }

                    override fun onAdClosed() {
                        AdDebugEmitter.emit("android-interstitial", "closed", mapOf("unitId" to unitId))
                        interstitial = null
                        DravolioBuzzCtaView.ctaTextOverride = null
                    }
                })
            }
        } catch (e: Exception) {
            // This catch can run after interstitial was assigned, for example if emit or
            // runOnUiThread throws. It therefore clears the slot and the override as well.
            interstitial = null
            DravolioBuzzCtaView.ctaTextOverride = null
            promise.reject("ERROR", "Failed to show interstitial: ${e.message}", e)
        }
    }

    /**
     * NativeAd 를 다이얼로그로 표시.
     */
    @ReactMethod
    fun showNativeAdDialog(
        unitId: String?,
        ctaText: String?,
        promise: Promise
    ) {
        try {
            if (unitId == null || unitId.isEmpty()) {
                promise.reject("MISSING_UNIT_ID", "unitId is required for native ad")
                return
            }

            if (!ZenvitecSdk.isLoggedIn()) {
                promise.reject("NOT_LOGGED_IN", "User is not logged in")
                return
            }

            // An activity that is not a FragmentActivity becomes null here and is reported as
            // NO_ACTIVITY, the same as a missing activity. Unlike the other methods, login is
            // checked before the activity.
            val activity = getCurrentActivity() as? FragmentActivity

            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity is null or not a FragmentActivity")
                return
            }

            activity.runOnUiThread {
                try {
                    // The fragment tag serves as the duplicate guard. While a dialog with this tag
                    // is found, a second call resolves false and leaves the current CTA override
                    // untouched.
                    val existingDialog = activity.supportFragmentManager.findFragmentByTag(NATIVE_AD_DIALOG_TAG)
                    if (existingDialog != null) {
                        promise.resolve(false)
                        return@runOnUiThread
                    }
                    // The override is set before the dialog fragment is created and shown. A blank
                    // ctaText counts as no text.
                    DravolioBuzzCtaView.ctaTextOverride = ctaText?.takeIf { it.isNotBlank() }
                    ZenvitecNativeAdDialogFragment.newInstance(unitId)
                        .show(activity.supportFragmentManager, NATIVE_AD_DIALOG_TAG)
                    promise.resolve(true)
                } catch (e: Exception) {
                    // Only this failure path clears the override here. After a successful show,
                    // the override is left set.
                    DravolioBuzzCtaView.ctaTextOverride = null
                    promise.reject("SHOW_ERROR", "Failed to show native ad dialog: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to show native ad dialog: ${e.message}", e)
        }
    }

    @ReactMethod
    fun clickEntryPoint(identifier: String?, promise: Promise) {
        try {
            if (identifier == null || identifier.isEmpty()) {
                promise.reject("MISSING_IDENTIFIER", "identifier is required for entry point")
                return
            }

            val activity: Activity? = getCurrentActivity()

            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            if (!ZenvitecSdk.isLoggedIn()) {
                promise.reject("NOT_LOGGED_IN", "User is not logged in")
                return
            }

            // EntryPoint 를 로드한 뒤 (실패해도) 클릭 처리한다.
            val handleClick = {
                activity.runOnUiThread {
                    // handleClick posts to the UI thread itself, so it behaves the same whichever
                    // thread the load callbacks run on.
                    try {
                        BuzzEntryPoint.customEntryPointClicked(activity, identifier)
                        promise.resolve(true)
                    } catch (e: Exception) {
                        promise.reject("SHOW_ERROR", "Failed to handle entry point click: ${e.message}", e)
                    }
                }
            }

            activity.runOnUiThread {
                try {
                    // The click is handled after both a successful and a failed load, so
                    // handleClick is what settles the promise in either case. The loaded types are
                    // only logged.
                    BuzzEntryPoint.load(
                        { types ->
                            Log.d("ZenvitecModule", "EntryPoint loaded. availableTypes=$types, identifier=$identifier")
                            handleClick()
                        },
                        { error ->
                            Log.w("ZenvitecModule", "EntryPoint load failed: ${error.type}, identifier=$identifier")
                            handleClick()
                        }
                    )
                } catch (e: Exception) {
                    // Only a synchronous throw from load lands here, and in that case handleClick
                    // never runs.
                    promise.reject("SHOW_ERROR", "Failed to handle entry point click: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to handle entry point click: ${e.message}", e)
        }
    }

    /**
     * Maps names case-insensitively; null and unknown names return null. Only canShowEntryPoint
     * uses it, and it turns null into INVALID_TYPE.
     */
    private fun parseEntryPointType(type: String?): BuzzEntryPointType? {
        return when (type?.uppercase()) {
            "FAB" -> BuzzEntryPointType.FAB
            "POPUP" -> BuzzEntryPointType.POPUP
            "BOTTOM_SHEET" -> BuzzEntryPointType.BOTTOM_SHEET
            "BANNER" -> BuzzEntryPointType.BANNER
            "CUSTOM" -> BuzzEntryPointType.CUSTOM
            else -> null
        }
    }

    /** EntryPoint 구성을 로드해 사용 가능한 type 목록을 반환. */
    @ReactMethod
    fun loadEntryPoints(promise: Promise) {
        val activity: Activity? = getCurrentActivity()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity is null")
            return
        }
        if (!ZenvitecSdk.isLoggedIn()) {
            promise.reject("NOT_LOGGED_IN", "User is not logged in")
            return
        }
        activity.runOnUiThread {
            try {
                BuzzEntryPoint.load(
                    { types ->
                        val arr = Arguments.createArray()
                        // Each type is sent as its enum name, so BuzzEntryPointType.FAB arrives as
                        // "FAB", which canShowEntryPoint accepts back.
                        types.forEach { arr.pushString(it.name) }
                        promise.resolve(arr)
                    },
                    { err -> promise.reject("LOAD_ERROR", "Failed to load entry points: ${err.type}", err) }
                )
            } catch (e: Exception) {
                promise.reject("LOAD_ERROR", "Failed to load entry points: ${e.message}", e)
            }
        }
    }

    /** 해당 type 표시 가능 여부. */
    @ReactMethod
    fun canShowEntryPoint(type: String?, promise: Promise) {
        // The type is validated before the activity and login, so a bad type rejects with
        // INVALID_TYPE even when no user is logged in.
        val entryType = parseEntryPointType(type)
        if (entryType == null) {
            promise.reject("INVALID_TYPE", "Unknown entry point type: $type")
            return
        }
        val activity: Activity? = getCurrentActivity()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity is null")
            return
        }
        if (!ZenvitecSdk.isLoggedIn()) {
            promise.reject("NOT_LOGGED_IN", "User is not logged in")
            return
        }
        activity.runOnUiThread {
            try {
                // Resolves with whatever canShow returns for the parsed type.
                promise.resolve(BuzzEntryPoint.canShow(entryType))
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed canShow: ${e.message}", e)
            }
        }
    }

    /** FAB/POPUP/BOTTOM_SHEET 를 표시. 그 외 type 은 거부. */
    @ReactMethod
    fun showEntryPoint(type: String?, promise: Promise) {
        val activity: Activity? = getCurrentActivity()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity is null")
            return
        }
        if (!ZenvitecSdk.isLoggedIn()) {
            promise.reject("NOT_LOGGED_IN", "User is not logged in")
            return
        }
        activity.runOnUiThread {
            try {
                // Matching is case-insensitive. BANNER and CUSTOM are accepted by
                // parseEntryPointType, but here they fall into the else branch and reject.
                when (type?.uppercase()) {
                    "FAB" -> {
                        // showFab needs a LifecycleOwner and the activity's content root. androidx
                        // activities are LifecycleOwners, while a plain Activity fails the cast
                        // and is rejected with NO_CONTAINER.
                        val owner = activity as? LifecycleOwner
                        val content = activity.findViewById<ViewGroup>(android.R.id.content)
                        if (owner == null || content == null) {
                            promise.reject("NO_CONTAINER", "Activity is not a LifecycleOwner or has no content view")
                            return@runOnUiThread
                        }
                        BuzzEntryPoint.showFab(owner, content)
                        promise.resolve(true)
                    }
                    "POPUP" -> { BuzzEntryPoint.showPopup(activity); promise.resolve(true) }
                    "BOTTOM_SHEET" -> { BuzzEntryPoint.showBottomSheet(activity); promise.resolve(true) }
                    else -> promise.reject("INVALID_TYPE", "Unsupported show type: $type (FAB/POPUP/BOTTOM_SHEET only)")
                }
            } catch (e: Exception) {
                promise.reject("SHOW_ERROR", "Failed to show entry point: ${e.message}", e)
            }
        }
    }

    companion object {
        /**
         * The duplicate guard in showNativeAdDialog works only because the lookup and the show
         * call use this same tag.
         */
        private const val NATIVE_AD_DIALOG_TAG = "ZenvitecNativeAdDialog"
    }

    /**
     * Present so a JavaScript NativeEventEmitter can call it. Events go out through
     * AdDebugEmitter, and no listeners are tracked here.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * The count is ignored because this module keeps no listener bookkeeping.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
