package com.rallarix.app

import android.content.Intent
import android.os.Looper
import android.widget.TextView

import enginestub.EngineServer

import java.time.Duration
import java.util.concurrent.ExecutorService

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Each case gets its own engine stand-in on loopback and launches the app as the manifest joins it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    lateinit var engine: EngineServer
    lateinit var url: String

    @Before
    fun startEngine() {
        engine = EngineServer()
        url = engine.start()
        System.setProperty("engine.url", url)
    }

    @After
    fun stopEngine() = engine.stop()

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle(it.get()) }

    /** Lets the worker finish what is queued and the main thread run what that posted, until both are quiet. */
    fun settle(worker: ExecutorService) = repeat(4) {
        worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun settle(a: MainActivity) = settle(a.worker)

    /** Moves the main thread's clock on, then settles. */
    fun later(worker: ExecutorService, seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle(worker)
    }

    fun later(a: MainActivity, seconds: Long) = later(a.worker, seconds)

    fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    companion object {
        const val CAFE = "3f1c2a9e-0b7d-4e21-9c55-6a8f10d2b7e4"
        const val KIOSK = "9a7e5c3b-1d2f-4a6b-8c9d-0e1f2a3b4c5d"
    }
}
