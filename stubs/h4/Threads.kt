// Stand-in for an HTTP library's utilities (not served under these names).
package h4

object b_2 {
    /** Prefix of the dispatcher threads' name. */
    @JvmField
    val f = "OkHttp"
}
