/*
 * Runs two repeating tasks on the main thread, a fast one every 200 ms and a slow one every 5000
 * ms by default, each re-posting itself after its tick. One shared running flag gates both loops,
 * and only startHigh sets it, so startHigh must run before startLow. stop clears the flag and
 * removes both pending callbacks.
 */
package com.zenrerel.app.service

import android.os.Handler
import android.os.Looper

/** 双频轮询管理器（高频 / 低频两路定时任务，在主线程执行）。 */
class PollingManager {
    private val handler = Handler(Looper.getMainLooper())
    private var highRunnable: Runnable? = null
    private var lowRunnable: Runnable? = null
    private var running = false

    fun startHigh(intervalMs: Long = 200L, tick: () -> Unit) {
        // A second startHigh while running is ignored, so only one fast loop exists at a time.
        if (running) return
        running = true
        highRunnable = object : Runnable {
            override fun run() {
                // Checked on every run so a tick already queued when stop cleared the flag returns
                // without ticking or re-posting.
                if (!running) return
                tick()
                handler.postDelayed(this, intervalMs)
            }
        }
        handler.post(highRunnable!!)
    }

    fun startLow(intervalMs: Long = 5000L, tick: () -> Unit) {
        lowRunnable = object : Runnable {
            override fun run() {
                // Because only startHigh sets running, calling startLow first makes this first run
                // return at once and the slow loop never restarts.
                if (!running) return
                tick()
                handler.postDelayed(this, intervalMs)
            }
        }
        handler.post(lowRunnable!!)
    }

    fun stop() {
        running = false
        // Removing the queued runnables, not just clearing the flag, keeps a delayed post from
        // lingering on the handler.
        highRunnable?.let { handler.removeCallbacks(it) }
        lowRunnable?.let { handler.removeCallbacks(it) }
        highRunnable = null
        lowRunnable = null
    }
}
