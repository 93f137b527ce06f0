package com.app.thebeat

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Base64
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

/**
 * Runs the app under Robolectric as the host would: PlayerService is created and its binder handed
 * to MainActivity's bindService, then MainActivity goes through its lifecycle. The main looper runs
 * on Robolectric's clock, a little ahead of real time, so ExoPlayer's playback keeps up with the
 * stream.
 */
class App {
    val service: PlayerService = Robolectric.buildService(PlayerService::class.java).create().get()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), service.onBind(null))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Robolectric draws no hardware canvas, on which the equalizer's animation would start;
        // it runs on the UI thread instead, as on a window drawn in software.
        AnimatedVectorDrawable::class.java.getMethod("forceAnimationOnUI")
            .invoke(activity.findViewById<ImageView>(R.id.equalizer_icon).drawable)
    }

    val label: String get() = activity.findViewById<TextView>(R.id.metadata).text.toString()

    val prefs: SharedPreferences get() = activity.getSharedPreferences("com.app.thebeat.prefs", Context.MODE_PRIVATE)

    fun imageRes(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Runs the main looper task by task (idle() never ends while an animation runs). */
    fun run(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 200).toInt()) {
            val end = SystemClock.uptimeMillis() + 200
            while (looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
            ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, end - SystemClock.uptimeMillis())))
            Thread.sleep(100)
        }
    }

    fun until(seconds: Int = 30, condition: () -> Boolean) {
        repeat(seconds * 5) {
            if (condition()) return
            run(200)
        }
        if (!condition()) fail("not reached in ${seconds}s; label: $label")
    }
}

/** The station of stubs/: its admin sets the current title, stubs/start restarts it. */
object Station {
    private val root = File(System.getProperty("user.dir"))

    fun page(): String = URL("https://s11.citrus3.com:2020/public/examplestation/playing").readText()

    /** Sets the title as a DJ's software does, and waits until the station's pages show it. */
    fun setTitle(artist: String, title: String) {
        val query = "artist=${URLEncoder.encode(artist, "UTF-8")}&title=${URLEncoder.encode(title, "UTF-8")}"
        URL("http://127.0.0.1:8020/admin/metadata?mount=/stream&mode=updinfo&$query").openConnection().apply {
            setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:hackme".toByteArray()))
        }.getInputStream().close()
        repeat(100) { if (page().contains("$artist - $title")) return else Thread.sleep(100) }
        fail("station did not show $artist - $title")
    }

    /** Restarts the station with these playlist lines, in "mp3" or "ogg"; no lines: its default. */
    fun restart(format: String = "mp3", vararg lines: String) {
        val process = ProcessBuilder("bash", "stubs/start").directory(root).inheritIO()
        process.environment()["STATION_FORMAT"] = format
        if (lines.isNotEmpty()) {
            val playlist = File.createTempFile("playlist", ".txt").apply { writeText(lines.joinToString("\n")) }
            process.environment()["STATION_PLAYLIST"] = playlist.path
        }
        check(process.start().waitFor() == 0) { "stubs/start failed" }
    }
}
