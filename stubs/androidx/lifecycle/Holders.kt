// Stand-in for a library class not served under this name: a sized holder whose value is [e].
package androidx.lifecycle

class c0_2(@JvmField val a: Int) {
    @JvmField
    var e: Any? = null
}
