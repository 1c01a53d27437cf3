// Stand-in for an HTTP library's utilities (not served under these names).
package h4

import java.util.concurrent.ThreadFactory

object b_2 {
    /** Prefix of the dispatcher threads' name. */
    @JvmField
    val f = "OkHttp"
}

/** Makes threads named [name]. */
class a_2(private val name: String, private val daemon: Boolean) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name).apply { isDaemon = daemon }
}
