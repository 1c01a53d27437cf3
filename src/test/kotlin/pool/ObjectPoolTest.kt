/*
 * Pins ObjectPool's behaviour: it starts empty, keeps at most its max size, hands items back last
 * in first out, rejects a zero size and a double release, and reports isAvailable from its size
 * against its list.
 */
package pool

import org.junit.Assert.*
import org.junit.Test

class ObjectPoolTest {
    @Test
    fun poolHandsBackTopItemAndDropsWhenFull() {
        val pool = ObjectPool(2)
        val (a, b, c) = listOf(Any(), Any(), Any())

        assertNull(pool.acquire())
        pool.release(a)
        pool.release(b)
        pool.release(c)

        // c was dropped because the pool was full at two, and b, released last, comes out first.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun poolRejectsZeroSizeAndDoubleRelease() {
        assertEquals("The max pool size must be > 0", assertThrows(IllegalArgumentException::class.java) { ObjectPool(0) }.message)
        val pool = ObjectPool(3)
        val item = Any()
        pool.release(item)

        assertEquals("Already in the pool!", assertThrows(IllegalStateException::class.java) { pool.release(item) }.message)
    }

    @Test
    fun positionIsAvailableOnlyBeforeTheEndOfItsList() {
        val list = arrayListOf("x")
        val pool = ObjectPool(2, list)

        assertTrue(pool.isAvailable())
        pool.size = 2
        assertFalse(pool.isAvailable())
        assertFalse(ObjectPool().isAvailable())
    }
}
