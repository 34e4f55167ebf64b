/*
 * Checks PopConfig and its Builder: copyOf, the defaults from defaultPopConfig, the notification
 * config, the toolbar holder factory and the launcher. A FeedConfig with unit feed-unit is built
 * for each test instance and used by every config.
 */
package com.zenvitec.buzzad.benefit.pop

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenvitec.buzzad.benefit.pop.feedutility.DefaultPopUtilityLayoutHandler
import com.zenvitec.buzzad.benefit.pop.popicon.SidePosition
import com.zenvitec.buzzad.benefit.pop.presentation.DefaultPopControlService
import com.zenvitec.buzzad.benefit.pop.toolbar.DefaultPopToolbarHolder
import com.zenvitec.buzzad.benefit.pop.toolbar.PopToolbarHolder
import com.zenvitec.buzzad.benefit.presentation.feed.FeedConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PopConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val feed = FeedConfig.Builder("feed-unit").build()

    @Test
    fun copyOfNeedsThePopExitUnitIdAndTakesTheNewFeedsUnit() {
        val original = PopConfig.Builder(feed).idleTimeInMillis(7000L).build()
        // Without popExitUnitId, copyOf throws NullPointerException.
        assertThrows(NullPointerException::class.java) { PopConfig.copyOf(original, app, feed) }

        val withExit = PopConfig.Builder(feed).idleTimeInMillis(7000L).popExitUnitId("exit-unit")
            .marginBetweenIconAndPreviewInDp(8f).marginBetweenIconAndScreenEdgeInDp(0f)
            .popToolbarHolderClass(OtherToolbarHolder::class.java).build()
        // The copy takes its unit id, other-unit, from the new FeedConfig. It keeps withExit's
        // idle time, exit unit, margins and toolbar holder class.
        val copy = PopConfig.copyOf(withExit, app, FeedConfig.Builder("other-unit").build())
        assertEquals("other-unit", copy.getUnitId())
        assertEquals(7000L, copy.idleTimeInMillis)
        assertEquals("exit-unit", copy.popExitUnitId)
        // Margins are given in dp and read back as Ints. 8 dp must give the same positive value in
        // the copy as in the source, and 0 dp must give 0.
        assertEquals(withExit.marginBetweenIconAndPreview, copy.marginBetweenIconAndPreview)
        assertTrue(copy.marginBetweenIconAndPreview > 0)
        assertEquals(0, copy.marginBetweenIconAndScreenEdge)
        assertTrue(copy.buildPopToolbarHolder() is OtherToolbarHolder)
    }

    /**
     * An empty PopToolbarHolder, used to show that buildPopToolbarHolder builds whichever class
     * was set.
     */
    class OtherToolbarHolder : PopToolbarHolder

    @Test
    fun defaultPopConfigTakesTheBuilderDefaults() {
        val config = PopConfig.defaultPopConfig(feed)
        assertEquals("feed-unit", config.getUnitId())
        assertSame(feed, config.feedConfig)
        assertEquals(PopConfig.PopMode.DEFAULT, config.popMode)
        assertEquals(DefaultPopControlService::class.java, config.popControlServiceClass)
        assertEquals(DefaultPopUtilityLayoutHandler::class.java, config.popUtilityLayoutHandlerClass)
        // The preview interval defaults to 30 minutes, that is 30 × 60 × 1000 = 1,800,000 ms, and
        // the idle time to 5000 ms.
        assertEquals(30L * 60L * 1000L, config.previewIntervalInMillis)
        assertEquals(5000L, config.idleTimeInMillis)
        assertEquals(SidePosition(SidePosition.Side.RIGHT, 0.6f), config.initialSidePosition)
        // Both margins default to Integer.MIN_VALUE, not 0. An explicit 0 dp reads back as 0, as
        // the copyOf test shows.
        assertEquals(Integer.MIN_VALUE, config.marginBetweenIconAndPreview)
        assertEquals(Integer.MIN_VALUE, config.marginBetweenIconAndScreenEdge)
    }

    @Test
    fun notificationConfigDefaultsToTheAppIconUnlessGiven() {
        val config = PopConfig.defaultPopConfig(feed)
        // Without a given notification config, the small icon is the application's icon. That icon
        // must be non-zero for this check to mean anything.
        assertEquals(app.applicationInfo.icon, config.getPopNotificationConfig(app).smallIconResId)
        assertTrue(app.applicationInfo.icon != 0)

        val given = PopNotificationConfig.Builder(app).smallIconResId(android.R.drawable.star_on).build()
        // A notification config that was given is returned as the same object, not rebuilt.
        assertSame(given, PopConfig.Builder(feed).popNotificationConfig(given).build().getPopNotificationConfig(app))
    }

    @Test
    fun toolbarHolderIsMadeAnewOnEachCall() {
        val config = PopConfig.defaultPopConfig(feed)
        val first = config.buildPopToolbarHolder()
        assertTrue(first is DefaultPopToolbarHolder)
        // Each call must return a new DefaultPopToolbarHolder instance.
        assertNotSame(first, config.buildPopToolbarHolder())
    }

    @Test
    fun launcherPlacesTheFeedInFeedContainer() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The launcher places the fragment in the view with id R.id.feedContainer, so the content
        // view is a FrameLayout with that id.
        activity.setContentView(android.widget.FrameLayout(activity).apply { id = R.id.feedContainer })
        val fragment = Fragment()
        PopConfig.defaultPopConfig(feed).launcher.launch(activity, fragment)
        // Runs the launcher's fragment transaction now, so the fragment's id is set before the
        // assert.
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(R.id.feedContainer, fragment.id)
    }
}
