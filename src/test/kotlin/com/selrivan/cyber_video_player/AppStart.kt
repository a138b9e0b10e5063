package com.selrivan.cyber_video_player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start command (see README): starts the API server stand-in, launches HomeActivity under Robolectric, its host here,
 * lets it settle, prints the texts the screen shows and saves a picture to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class AppStart {
    @Test
    fun start() {
        println("== API server stand-in: ${TestServer.server.baseUrl} ==")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        repeat(10) {
            ShadowLooper.idleMainLooper()
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(200)
        }
        val root = activity.window.decorView
        println("== screen texts ==")
        screenTexts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${out.absolutePath} (${root.width}x${root.height}) ==")
    }
}
