package com.rallarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import enginestub.EngineServer

import java.io.FileOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the engine stand-in on loopback, then WhApp and MainActivity as the manifest names
 * them. Prints the home screen once the device has registered and writes target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        System.setProperty("engine.url", EngineServer().start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.nanoTime() + 20_000_000_000L
        val nearby = activity.findViewById<android.widget.LinearLayout>(R.id.homeNearby)
        // Registered, and the first sync has listed the places nearby (or the engine was not reached).
        while ((activity.cloudState == null || nearby.childCount == 0) && !activity.connectionFailed &&
            System.nanoTime() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val note = activity.findViewById<TextView>(R.id.statusNote)
        println("chip:   " + activity.findViewById<TextView>(R.id.chipText).text)
        println("note:   " + (if (note.isShown) note.text else ""))
        println("button: " + activity.findViewById<Button>(R.id.mainButton).text)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start.png")
    }
}
