// Stand-in for a coroutines library's channel factory (not served under this name), handing on to
// kotlinx-coroutines.
package z3

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object j_2 {
    /** A channel of [capacity]; [flags] marks defaulted arguments (2: [onOverflow], which then suspends). */
    @JvmStatic
    fun a(capacity: Int, onOverflow: BufferOverflow?, flags: Int): Channel<Any?> =
        Channel(capacity, if (flags and 2 != 0) BufferOverflow.SUSPEND else onOverflow!!)
}
