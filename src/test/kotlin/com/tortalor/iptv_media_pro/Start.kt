/*
 * Manual runner that opens the URL from system properties in one player. It prints each new event
 * every 100 ms of clock until the stream ends, an error arrives or 60 s pass. It then prints
 * position and duration, destroys the activity and prints the closing events.
 */
package com.tortalor.iptv_media_pro

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric as its users do and plays the Dart side for one URL
 * (-Durl=...; -Dlive=true opens it as live). Left out of the default test run; start it by name:
 * mvn -B -q test -Dtest=Start -Durl=http://127.0.0.1:8000/clip.wav
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(controller.get())
        var printed = 0
        // printed counts the events already shown, so each event is printed once across calls.
        fun printEvents() = dart.events.drop(printed).forEach { println(it); printed++ }

        val id = dart.call("create")
        dart.call("open", "id" to id, "url" to System.getProperty("url"), "autoPlay" to true,
            "isLive" to (System.getProperty("live") == "true"))
        var waited = 0
        while (waited < 60_000 && dart.events.none { it["state"] == "ended" || it["event"] == "error" }) {
            dart.idle(100)
            waited += 100
            printEvents()
        }
        println("getPosition: ${dart.call("getPosition", "id" to id)}, getDuration: ${dart.call("getDuration", "id" to id)}")
        controller.destroy()
        dart.idle(0)
        printEvents()
    }
}
