// Stand-in for a library's collection helpers (not served under this name).
package c3

object i_2 {
    /** A copy of [list] as a List. */
    @JvmStatic
    fun <T> q0(list: Iterable<T>): List<T> = list.toList()
}
