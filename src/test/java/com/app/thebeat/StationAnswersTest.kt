package com.app.thebeat

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Answers that need the station restarted with other tracks. */
@RunWith(RobolectricTestRunner::class)
class StationAnswersTest {
    companion object {
        @JvmStatic
        @AfterClass
        fun defaultStation() = Station.restart()
    }

    @Test
    fun withBothEndpointsAnsweringTheStatusJsonPairWins() {
        // Ogg's status JSON has artist "Jay - Z" and title "Song"; the page's line splits at the
        // first " - " into "Jay" and "Z - Song".
        Station.restart("ogg", "Jay - Z - Song")
        val app = App()
        app.until { app.label == "Jay - Z - Song" }
        assertEquals("Jay - Z", app.prefs.getString("lastArtist", null))
        assertEquals("Song", app.prefs.getString("lastTitle", null))
    }

    @Test
    fun withNoAnswerTheSavedPairStaysUntilARawStreamTitleClearsIt() {
        Station.restart("mp3", "Live Show")
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.thebeat.prefs", 0).edit()
            .putString("lastArtist", "Old").putString("lastTitle", "Song").commit()
        val app = App()
        app.run(2000)
        assertEquals("Now Playing", app.label)
        // Stopped at once, the screen saves the pair it read back at start.
        app.click(R.id.play_stop_button)
        app.click(R.id.play_stop_button)
        assertEquals("Old", app.prefs.getString("lastArtist", null))

        app.click(R.id.play_stop_button)
        app.until { app.label == "Live Show" }
        assertNull(app.prefs.getString("lastArtist", null))
        assertEquals(R.drawable.radio_image, app.imageRes(R.id.logo_or_album))
    }
}
