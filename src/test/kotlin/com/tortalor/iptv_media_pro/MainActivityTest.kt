/*
 * Checks the activity's lifetime end to end: two create calls answer ids 1 and 2 with created
 * events carrying textures 0 and 1, and destroying the activity disposes both players.
 */
package com.tortalor.iptv_media_pro

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startCreatesPlayersAndDestroyDisposesThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(controller.get())

        val first = dart.call("create")
        val second = dart.call("create")

        assertEquals(1, first)
        assertEquals(2, second)
        assertEquals(listOf(mapOf("event" to "created", "id" to 1, "textureId" to 0L),
            mapOf("event" to "created", "id" to 2, "textureId" to 1L)), dart.eventsOf("created"))
        controller.destroy()
        // Runs pending main-looper work before the disposed events are checked.
        dart.idle(0)
        assertEquals(listOf(1, 2), dart.eventsOf("disposed").map { it["id"] })
    }
}
