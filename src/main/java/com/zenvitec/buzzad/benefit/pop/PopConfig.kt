/*
 * Holds the settings of the pop feature for one unit, built only through the nested Builder, which
 * starts from a FeedConfig and takes its unit id from it. Builder fields start at defaults, fluent
 * setters change them, and build passes the builder to the private constructor, whose init copies
 * each value once. The toolbar holder is stored as a class name and created by reflection on
 * demand. A missing notification config is replaced on read by one built from the app icon. copyOf
 * re-runs the builder against a new FeedConfig, and defaultPopConfig builds from defaults only and
 * flags the result.
 */
package com.zenvitec.buzzad.benefit.pop

import android.content.Context
import android.content.res.Resources
import com.zenvitec.buzzad.benefit.config.UnitConfig
import com.zenvitec.buzzad.benefit.pop.feedutility.DefaultPopUtilityLayoutHandler
import com.zenvitec.buzzad.benefit.pop.feedutility.PopUtilityLayoutHandler
import com.zenvitec.buzzad.benefit.pop.message.DefaultPopAdMessageView
import com.zenvitec.buzzad.benefit.pop.message.DefaultPopAnonymousMessageView
import com.zenvitec.buzzad.benefit.pop.message.DefaultPopArticleMessageView
import com.zenvitec.buzzad.benefit.pop.message.PopAdMessageView
import com.zenvitec.buzzad.benefit.pop.message.PopAnonymousMessageView
import com.zenvitec.buzzad.benefit.pop.message.PopArticleMessageView
import com.zenvitec.buzzad.benefit.pop.popicon.SidePosition
import com.zenvitec.buzzad.benefit.pop.presentation.DefaultPopControlService
import com.zenvitec.buzzad.benefit.pop.toolbar.DefaultPopToolbarHolder
import com.zenvitec.buzzad.benefit.pop.toolbar.PopToolbarHolder
import com.zenvitec.buzzad.benefit.presentation.Launcher
import com.zenvitec.buzzad.benefit.presentation.feed.CardViewLauncher
import com.zenvitec.buzzad.benefit.presentation.feed.FeedConfig
import com.zenvitec.lib.BuzzLog

/**
 * The private constructor means instances come only from Builder.build, copyOf or
 * defaultPopConfig.
 */
class PopConfig private constructor(builder: Builder) : UnitConfig {
    
    private val unitId: String
    val popMode: PopMode
    val popControlServiceClass: Class<out PopControlService>
    val previewIntervalInMillis: Long
    val idleTimeInMillis: Long
    val initialSidePosition: SidePosition
    val popAdMessageViewClass: Class<out PopAdMessageView>
    val popAnonymousMessageViewClass: Class<out PopAnonymousMessageView>
    val popArticleMessageViewClass: Class<out PopArticleMessageView>
    val popUtilityLayoutHandlerClass: Class<out PopUtilityLayoutHandler>
    val feedConfig: FeedConfig
    /**
     * Kept private and nullable; callers read it through getPopNotificationConfig, which
     * substitutes a default when it is null.
     */
    private val popNotificationConfig: PopNotificationConfig?
    val popExitUnitId: String?
    val marginBetweenIconAndPreview: Int
    /**
     * Both margins are in pixels and stay Integer.MIN_VALUE unless the dp setters or copyOf
     * assigned them.
     */
    val marginBetweenIconAndScreenEdge: Int
    /**
     * Kept as a name so buildPopToolbarHolder can instantiate it and copyOf can turn it back into
     * a Class.
     */
    private val popToolbarHolderClassName: String?
    private var isDefault: Boolean = false

    /**
     * The builder's marginBetweenIconScreenEdge feeds marginBetweenIconAndScreenEdge here, and
     * because the builder's toolbar class is non-null, every built instance has a toolbar class
     * name.
     */
    init {
        unitId = builder.unitId
        popMode = builder.popMode
        popControlServiceClass = builder.popControlServiceClass
        previewIntervalInMillis = builder.previewIntervalInMillis
        idleTimeInMillis = builder.idleTimeInMillis
        initialSidePosition = builder.initialSidePosition
        popAdMessageViewClass = builder.popAdMessageViewClass
        popAnonymousMessageViewClass = builder.popAnonymousMessageViewClass
        popArticleMessageViewClass = builder.popArticleMessageViewClass
        popUtilityLayoutHandlerClass = builder.popUtilityLayoutHandlerClass
        this.feedConfig = builder.feedConfig
        popNotificationConfig = builder.popNotificationConfig
        popExitUnitId = builder.popExitUnitId
        marginBetweenIconAndPreview = builder.marginBetweenIconAndPreview
        marginBetweenIconAndScreenEdge = builder.marginBetweenIconScreenEdge
        popToolbarHolderClassName = builder.popToolbarHolderClass.name
    }

    // Creates an instance of the named class through its no-arg constructor, or null on failure.
    private fun <T> instantiate(className: String?): T? {
        // A null name is logged at debug level and yields null without attempting any reflection.
        if (className == null) {
            BuzzLog.d("PopConfig", "Class name is null.")
            return null
        }
        try {
            val clazz = Class.forName(className)
            // T is erased at runtime, so this cast is unchecked and the result type is fixed by
            // the caller's inferred T.
            @Suppress("UNCHECKED_CAST")
            return clazz.newInstance() as T
        } catch (e: IllegalAccessException) {
            BuzzLog.e("PopConfig", "$className doesn't have default constructor.", e)
        } catch (e: InstantiationException) {
            BuzzLog.e("PopConfig", "Failed to instantiate $className.", e)
        } catch (e: ClassNotFoundException) {
            BuzzLog.e("PopConfig", "Class $className is not found.", e)
        } catch (e: ClassCastException) {
            BuzzLog.e("PopConfig", "Class $className cannot be casted into the target class.", e)
        } catch (e: NullPointerException) {
            BuzzLog.e("PopConfig", "Unexpected NPE", e)
        }
        return null
    }

    /**
     * Each call creates a new holder; T is inferred as PopToolbarHolder from the return type.
     */
    fun buildPopToolbarHolder(): PopToolbarHolder? {
        val className = popToolbarHolderClassName ?: return null
        return instantiate(className)
    }

    /**
     * A fresh CardViewLauncher is created on every call, targeting the feedContainer view id.
     */
    override fun getLauncher(): Launcher {
        val launcher = CardViewLauncher()
        launcher.setContainerId(R.id.feedContainer)
        return launcher
    }

    /**
     * Without a supplied config, each call builds a new one whose only customised value is the
     * app's own icon as small icon.
     */
    fun getPopNotificationConfig(context: Context): PopNotificationConfig {
        return if (popNotificationConfig == null) {
            PopNotificationConfig.Builder(context)
                    .smallIconResId(context.applicationInfo.icon)
                    .build()
        } else {
            popNotificationConfig
        }
    }

    override fun getUnitId(): String {
        return unitId
    }

    /**
     * Hands this config to BuzzAdPop once the unit config is initialized.
     */
    override fun onInitialized(context: Context) {
        BuzzAdPop.onPopConfigInitialized(context, this)
    }

    /**
     * FeedConfig is required up front because the unit id is taken from it in init.
     */
    class Builder(
        val feedConfig: FeedConfig
    ) {

        val unitId: String
        var popMode: PopMode = PopMode.DEFAULT
        var popControlServiceClass: Class<out PopControlService> = DEFAULT_POP_CONTROL_SERVICE_CLASS
        var previewIntervalInMillis = DEFAULT_PREVIEW_INTERVAL_IN_MILLIS
        /**
         * The idle time defaults to 5000 ms.
         */
        var idleTimeInMillis = 5000L
        /**
         * Starts on the right side with 0.6f as the second SidePosition argument.
         */
        var initialSidePosition = SidePosition(defaultSidePosition, 0.6f)
        var popAdMessageViewClass: Class<out PopAdMessageView> = DefaultPopAdMessageView::class.java
        var popAnonymousMessageViewClass: Class<out PopAnonymousMessageView> = DefaultPopAnonymousMessageView::class.java
        var popArticleMessageViewClass: Class<out PopArticleMessageView> = DefaultPopArticleMessageView::class.java
        var popUtilityLayoutHandlerClass: Class<out PopUtilityLayoutHandler> = DefaultPopUtilityLayoutHandler::class.java
        var popNotificationConfig: PopNotificationConfig? = null
        var popExitUnitId: String? = null
        /**
         * Integer.MIN_VALUE marks a margin the caller never set.
         */
        var marginBetweenIconAndPreview = Integer.MIN_VALUE
        var marginBetweenIconScreenEdge = Integer.MIN_VALUE
        /**
         * The private setter leaves popToolbarHolderClass() as the only way to change the class.
         */
        var popToolbarHolderClass: Class<out PopToolbarHolder> = DefaultPopToolbarHolder::class.java
            private set

        init {
            unitId = feedConfig.unitId
        }

        fun popMode(popMode: PopMode): Builder {
            this.popMode = popMode
            return this
        }

        fun controlService(popControlServiceClass: Class<out PopControlService>): Builder {
            this.popControlServiceClass = popControlServiceClass
            return this
        }

        fun previewIntervalInMillis(previewIntervalInMillis: Long): Builder {
            this.previewIntervalInMillis = previewIntervalInMillis
            return this
        }

        fun idleTimeInMillis(idleTimeInMillis: Long): Builder {
            this.idleTimeInMillis = idleTimeInMillis
            return this
        }

        fun initialSidePosition(initialSidePosition: SidePosition): Builder {
            this.initialSidePosition = initialSidePosition
            return this
        }

        /**
         * The conversion happens at call time; for example, 8dp at density 2.75 gives 22.0, stored
         * as 22.
         */
        fun marginBetweenIconAndPreviewInDp(marginInDp: Float): Builder {
            marginBetweenIconAndPreview = dpToPx(marginInDp)
            return this
        }

        fun marginBetweenIconAndScreenEdgeInDp(marginInDp: Float): Builder {
            marginBetweenIconScreenEdge = dpToPx(marginInDp)
            return this
        }

        fun popAdMessageViewClass(popAdMessageViewClass: Class<out PopAdMessageView>): Builder {
            this.popAdMessageViewClass = popAdMessageViewClass
            return this
        }

        fun popAnonymousMessageViewClass(
            popAnonymousMessageViewClass: Class<out PopAnonymousMessageView>
        ): Builder {
            this.popAnonymousMessageViewClass = popAnonymousMessageViewClass
            return this
        }

        fun popArticleMessageViewClass(
            popArticleMessageViewClass: Class<out PopArticleMessageView>
        ): Builder {
            this.popArticleMessageViewClass = popArticleMessageViewClass
            return this
        }

        /**
         * The same fluent pattern, written with also, which returns this after the assignment.
         */
        fun popUtilityLayoutHandlerClass(
                popUtilityLayoutHandlerClass: Class<out PopUtilityLayoutHandler>
        ) = this.also { this.popUtilityLayoutHandlerClass = popUtilityLayoutHandlerClass }

        fun popNotificationConfig(popNotificationConfig: PopNotificationConfig): Builder {
            this.popNotificationConfig = popNotificationConfig
            return this
        }

        fun popExitUnitId(popExitUnitId: String): Builder {
            this.popExitUnitId = popExitUnitId
            return this
        }

        fun popToolbarHolderClass(popToolbarHolderClass: Class<out PopToolbarHolder>): Builder {
            this.popToolbarHolderClass = popToolbarHolderClass
            return this
        }

        /**
         * Uses system display metrics rather than any app Context, and toInt truncates; for
         * example, 3dp at density 2.75 gives 8.25, which becomes 8.
         */
        private fun dpToPx(dp: Float): Int {
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }

        /**
         * Each call creates a new PopConfig from the builder's current values, so one builder can
         * produce several configs.
         */
        fun build(): PopConfig {
            return PopConfig(this)
        }
    }

    /**
     * Selects between the DEFAULT and IN_APP_POP modes; DEFAULT is the builder's initial value.
     */
    enum class PopMode {
        DEFAULT,
        IN_APP_POP
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
         */
        const val DEFAULT_PREVIEW_INTERVAL_IN_MILLIS = 30L * 60L * 1000L
        private val defaultSidePosition = SidePosition.Side.RIGHT
        val DEFAULT_POP_CONTROL_SERVICE_CLASS = DefaultPopControlService::class.java

        /**
         * Rebuilds the config so that the unit id comes from the new FeedConfig. The notification
         * config is resolved through context, so the copy always carries a non-null one. The
         * source must have a popExitUnitId and a toolbar class name, because the !! operators
         * throw NullPointerException otherwise. The copy's isDefault stays false, since build
         * never sets it.
         */
        fun copyOf(
            popConfig: PopConfig,
            context: Context,
            feedConfig: FeedConfig
        ): PopConfig {
            return Builder(feedConfig)
                    .popMode(popConfig.popMode)
                    .controlService(popConfig.popControlServiceClass)
                    .previewIntervalInMillis(popConfig.previewIntervalInMillis)
                    .idleTimeInMillis(popConfig.idleTimeInMillis)
                    .initialSidePosition(popConfig.initialSidePosition)
                    .popAdMessageViewClass(popConfig.popAdMessageViewClass)
                    .popAnonymousMessageViewClass(popConfig.popAnonymousMessageViewClass)
                    .popArticleMessageViewClass(popConfig.popArticleMessageViewClass)
                    .popUtilityLayoutHandlerClass(popConfig.popUtilityLayoutHandlerClass)
                    .popNotificationConfig(
                            popConfig.getPopNotificationConfig(context))
                    .popExitUnitId(
                            popConfig.popExitUnitId!!)
                    .popToolbarHolderClass(Class.forName(popConfig.popToolbarHolderClassName!!)
                            .asSubclass(PopToolbarHolder::class.java))
                    .apply {
                        // The margins are already in pixels, so they are assigned directly; the dp
                        // setters would scale them by density a second time.
                        marginBetweenIconAndPreview = popConfig.marginBetweenIconAndPreview
                        marginBetweenIconScreenEdge = popConfig.marginBetweenIconAndScreenEdge
                    }
                    .build()
        }

        /**
         * Every builder default applies here, and isDefault is set after build, because the
         * builder has no field for it.
         */
        fun defaultPopConfig(feedConfig: FeedConfig): PopConfig {
            val popConfig = Builder(feedConfig).build()
            popConfig.isDefault = true
            return popConfig
        }
    }
}
