package com.app.thebeat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (not one of the tests): runs it for -Dseconds (default 60),
 * presses play with -Dplay=true, prints the now-playing label each time it changes and saves a
 * picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun run() {
        val app = App()
        if (System.getProperty("play") == "true") app.click(R.id.play_stop_button)
        var shown = ""
        repeat(Integer.getInteger("seconds", 60) * 2) {
            app.run(400)
            if (app.label != shown) println("Now playing: ${app.label}".also { shown = app.label })
        }
        val window = app.activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
