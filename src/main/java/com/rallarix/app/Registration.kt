package com.rallarix.app

import app.ui.Loader

/**
 * Registers the device with the engine on the worker (Loader(0) posts its result as
 * ResultRunnable(3)), then runs [done] on the main thread after that result has been applied.
 */
fun registerDevice(activity: MainActivity, done: () -> Unit) {
    activity.worker.execute(Loader(0, activity))
    activity.worker.execute { activity.mainHandler.post(done) }
}
