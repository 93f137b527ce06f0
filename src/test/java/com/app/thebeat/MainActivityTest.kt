/*
 * Drives MainActivity end to end under Robolectric through the App harness, which binds
 * PlayerService and steps the main looper, while Station changes the titles the running station
 * stubs report. Each test builds a fresh App, acts through clicks, lifecycle calls or the service,
 * then waits with until for the label, saved preferences, player state or artwork to reach an
 * expected value. Artwork is told apart by the colour of its centre pixel: the artwork stub paints
 * 100x100 thumbnails grey and larger pictures in their catalogue entry's colour, so one colour
 * names both the result and the size loaded.
 */
package com.app.thebeat

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Null when the view holds no BitmapDrawable; masking with 0xFFFFFF drops alpha, so an opaque
     * pixel 0xFF6A1B9A compares equal to 0x6A1B9A.
     */
    private fun artColour(app: App) = (app.activity.logoOrAlbum.drawable as? BitmapDrawable)?.bitmap
        ?.let { it.getPixel(it.width / 2, it.height / 2) and 0xFFFFFF }

    private fun drawer(app: App) = app.activity.findViewById<DrawerLayout>(R.id.drawer_layout)

    // The drawer's slide advances only when computeScroll runs between looper idles.
    private fun drawerSettles(app: App, open: Boolean) =
        app.until(5) { drawer(app).run { computeScroll(); isDrawerOpen(GravityCompat.START) == open } }

    @Test
    fun startShowsTheScreenThenThePlayingPagesPair() {
        // Set before App is built, so the screen's first look-up reads this pair rather than a
        // title left by another test.
        Station.setTitle("Massive Attack", "Teardrop")
        val app = App()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(R.drawable.ic_play, app.imageRes(R.id.play_stop_button))
        assertEquals(R.drawable.radio_image, app.imageRes(R.id.logo_or_album))
        // MP3's status JSON has the title alone, so the playing page's pair is the answer.
        app.until { app.label == "Massive Attack - Teardrop" }
        // The preferences keep artist and title apart, while the label joins them with " - ".
        assertEquals("Massive Attack", app.prefs.getString("lastArtist", null))
        assertEquals("Teardrop", app.prefs.getString("lastTitle", null))
        // The artwork search answers, but while stopped the default image stays.
        app.run(2000)
        assertEquals(R.drawable.radio_image, app.imageRes(R.id.logo_or_album))
        app.click(R.id.play_stop_button)
        // Expected colour for this track's large picture; a grey pixel would mean only the 100x100
        // thumbnail loaded.
        app.until { artColour(app) == 0x6A1B9A }
    }

    @Test
    fun playStreamsTheStationWithItsTitlesAndStopPauses() {
        val app = App()
        val equalizer = app.activity.findViewById<ImageView>(R.id.equalizer_icon).drawable as AnimatedVectorDrawable
        app.click(R.id.play_stop_button)
        // The icon and the equalizer change at once on the click, before the stream has buffered.
        assertEquals(R.drawable.ic_stop, app.imageRes(R.id.play_stop_button))
        assertTrue(equalizer.isRunning)
        // Waits for the stream to buffer before titles can arrive through the player.
        app.until { app.service.player!!.isPlaying }
        Station.setTitle("Portishead", "Glory Box")
        app.until { app.label == "Portishead - Glory Box" }

        app.click(R.id.play_stop_button)
        // Stop pauses rather than releasing: the player stays non-null with playWhenReady false.
        assertFalse(app.service.player!!.playWhenReady)
        assertEquals("Stopped", app.label)
        assertEquals(R.drawable.ic_play, app.imageRes(R.id.play_stop_button))
        assertFalse(equalizer.isRunning)
        assertEquals("Portishead", app.prefs.getString("lastArtist", null))

        // Another client resumes the service's player: its titles do not reach the stopped screen.
        app.service.play()
        Station.setTitle("Massive Attack", "Teardrop")
        // Waits on the service's own field, since the label is expected not to move.
        app.until { app.service.currentMetadata == "Massive Attack - Teardrop" }
        assertEquals("Stopped", app.label)
    }

    @Test
    fun artworkOfTheMatchingResultLoadsOncePerTrackWhilePlaying() {
        // Starts from another title so that the next one is a change seen while playing.
        Station.setTitle("Nobody", "Nothing")
        val app = App()
        app.click(R.id.play_stop_button)
        Station.setTitle("Daft Punk", "One More Time")
        app.until { artColour(app) == 0xEF6C00 }   // the second result, the one that matches, large
        val art = app.activity.logoOrAlbum.drawable
        // The same words in upper case change the label, but the drawable must stay the same
        // object, so no second load happens.
        Station.setTitle("DAFT PUNK", "ONE MORE TIME")
        app.until { app.label == "DAFT PUNK - ONE MORE TIME" }
        app.run(2000)
        assertSame(art, app.activity.logoOrAlbum.drawable)
        // The search term holds the entry's words, but artist and title match no result.
        Station.setTitle("One More", "Time")
        app.until { artColour(app) == 0xFDD835 }   // no result matches: the first
        // No catalogue entry is expected to hold every word of this term, so the search returns
        // nothing and the default image comes back.
        Station.setTitle("Portishead", "Glory Box Live")
        app.until { app.imageRes(R.id.logo_or_album) == R.drawable.radio_image }

        // Stop clears the looked-up track, so played again the same track's artwork loads again.
        Station.setTitle("Massive Attack", "Teardrop")
        app.until { artColour(app) == 0x6A1B9A }
        app.click(R.id.play_stop_button)
        assertEquals(R.drawable.radio_image, app.imageRes(R.id.logo_or_album))
        app.click(R.id.play_stop_button)
        app.until { artColour(app) == 0x6A1B9A }
    }

    @Test
    fun volumeSliderSetsThePlayersVolume() {
        val app = App()
        app.activity.findViewById<SeekBar>(R.id.volume_seekbar).progress = 40
        // With the SeekBar's default max of 100, progress 40 gives volume 0.4; setting progress in
        // code still reaches the listener.
        assertEquals(0.4f, app.service.player!!.volume, 0.001f)
    }

    @Test
    fun zoomPulsesTheLogoUntilStopped() {
        val app = App()
        val button = app.activity.findViewById<Button>(R.id.zoom_toggle_button)
        assertEquals("Start Zoom", button.text)
        button.performClick()
        assertEquals("Stop Zoom", button.text)
        // One cycle goes 1 -> 1.18 -> 1 in 2 s, then the next begins.
        val scales = (1..15).map { app.run(200); app.activity.logoOrAlbum.scaleX }
        assertEquals(1.18f, scales.max(), 0.01f)
        // Samples 5 to 9 fall at 1.2 to 2.0 s, where the first cycle returns near 1; the last
        // three, at 2.6 to 3.0 s, are in the next cycle's rise.
        assertTrue(scales.subList(5, 10).min() < 1.02f && scales.takeLast(3).max() > 1.05f)
        button.performClick()
        assertEquals("Start Zoom", button.text)
        app.run(400)
        // Within 400 ms of stopping, the scale is back at exactly 1.
        assertEquals(1f, app.activity.logoOrAlbum.scaleX, 0.001f)
    }

    @Test
    fun drawerItemsOpenTheirLinksAndClose() {
        val app = App()
        val menu = app.activity.findViewById<NavigationView>(R.id.nav_view).menu
        val started = shadowOf(app.activity)
        // Opens the drawer, picks the item, waits for the drawer to close and pops the next
        // started intent, so each call sees only its own.
        fun choose(item: Int): Intent {
            app.click(R.id.drawer_icon)
            drawerSettles(app, true)
            menu.performIdentifierAction(item, 0)
            drawerSettles(app, false)
            return started.nextStartedActivity
        }
        mapOf(R.id.nav_facebook to "https://www.facebook.com/", R.id.nav_twitter to "https://x.com/",
            R.id.nav_instagram to "https://www.instagram.com/", R.id.nav_website to "https://www.radio-station.example/",
            R.id.nav_rate to "market://details?id=com.app.thebeat",
        ).forEach { (item, link) -> assertEquals(link, choose(item).dataString) }
        // Only the prefix is checked.
        assertTrue(choose(R.id.nav_privacy_policy).dataString!!.startsWith("https://www.freeprivacypolicy.com/"))
        // Share and contact start a chooser, whose EXTRA_INTENT carries the intent the app built.
        val share = choose(R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Check out this awesome radio app!", share.getStringExtra(Intent.EXTRA_TEXT))
        val mail = choose(R.id.nav_contact_us).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("info@radio-station.example", mail.data!!.schemeSpecificPart)

        // With no market app, Rate opens the store's web page.
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        // From here startActivity fails for intents no registered activity resolves, so the market
        // link cannot open and Rate falls back to the https page the added browser handles.
        shadowOf(app.activity.application).checkActivities(true)
        assertEquals("https://play.google.com/store/apps/details?id=com.app.thebeat", choose(R.id.nav_rate).dataString)
    }

    @Test
    fun backClosesTheDrawerElseAsksAndQuitStopsEverything() {
        val app = App()
        // Opened directly, so only the back press closes it.
        drawer(app).openDrawer(GravityCompat.START)
        drawerSettles(app, true)
        app.activity.onBackPressed()
        drawerSettles(app, false)

        app.activity.onBackPressed()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Exit or Minimize", shadowOf(dialog).title)
        // The neutral button only has to dismiss the dialog; quitting is checked with the positive
        // one below.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        app.run(200)
        assertFalse(dialog.isShowing)

        // Started first, so quitting has a playing player to stop.
        app.click(R.id.play_stop_button)
        app.activity.onBackPressed()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        app.run(200)
        assertEquals("Stopped", app.label)
        assertFalse(app.service.player!!.playWhenReady)
        // Quit stops the service itself as well as pausing the player and finishing the activity.
        assertTrue(shadowOf(app.service).isStoppedBySelf)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun leavingWhilePlayingEntersPictureInPicture() {
        val app = App()
        // While stopped, leaving keeps the normal window; only once playing does it enter
        // picture-in-picture.
        app.controller.userLeaving()
        assertFalse(app.activity.isInPictureInPictureMode)
        app.click(R.id.play_stop_button)
        app.controller.userLeaving()
        assertTrue(app.activity.isInPictureInPictureMode)
    }
}
