package com.app.thebeat

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun prefs(app: App) = app.activity.getSharedPreferences("com.app.thebeat.prefs", Context.MODE_PRIVATE)

    private fun imageRes(app: App, id: Int) = shadowOf(app.activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun startShowsTheScreenThenThePlayingPagesPair() {
        Station.setTitle("Massive Attack", "Teardrop")
        val app = App()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(R.drawable.ic_play, imageRes(app, R.id.play_stop_button))
        assertEquals(R.drawable.radio_image, imageRes(app, R.id.logo_or_album))
        // MP3's status JSON has the title alone, so the playing page's pair is the answer.
        app.until { app.label == "Massive Attack - Teardrop" }
        assertEquals("Massive Attack", prefs(app).getString("lastArtist", null))
        assertEquals("Teardrop", prefs(app).getString("lastTitle", null))
    }

    @Test
    fun playStreamsThroughTheServiceAndStopPauses() {
        val app = App()
        val button = app.activity.findViewById<ImageView>(R.id.play_stop_button)
        val equalizer = app.activity.findViewById<ImageView>(R.id.equalizer_icon).drawable as AnimatedVectorDrawable
        button.performClick()
        assertEquals(R.drawable.ic_stop, imageRes(app, R.id.play_stop_button))
        assertTrue(equalizer.isRunning)
        app.until { app.service.player!!.isPlaying }

        Station.setTitle("Portishead", "Glory Box")
        app.until { app.label == "Portishead - Glory Box" }
        assertEquals("Portishead - Glory Box", app.service.currentMetadata)

        button.performClick()
        assertFalse(app.service.player!!.playWhenReady)
        assertEquals("Stopped", app.label)
        assertEquals(R.drawable.ic_play, imageRes(app, R.id.play_stop_button))
        assertEquals(R.drawable.radio_image, imageRes(app, R.id.logo_or_album))
        assertFalse(equalizer.isRunning)
        assertEquals("Portishead", prefs(app).getString("lastArtist", null))
    }
}
