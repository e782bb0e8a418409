package app.alan.playground

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import studio.StudioServer

/**
 * The program's start, with Robolectric as its Android host: the studio replacement serves the
 * project list, the endpoint setting points at it and MainActivity starts as the launcher does.
 * It prints the projects that the first screen lists and saves the screen to
 * target/start-screen.png. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        StudioServer(File("stubs/studio")).use { studio ->
            System.setProperty("playground.endpoint", studio.httpUrl())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            val list = activity.findViewById<RecyclerView>(R.id.project_list)
            val deadline = System.currentTimeMillis() + 10_000
            while (list.childCount == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                Thread.sleep(50)
            }
            println("The project list shows:")
            for (i in 0 until list.childCount) {
                println("  " + list.getChildAt(i).findViewById<TextView>(R.id.project_name).text)
            }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Saved the screen to target/start-screen.png")
        }
    }
}
