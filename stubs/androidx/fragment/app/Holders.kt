// Stand-in for a library class not served under this name: a holder of one number.
package androidx.fragment.app

class x0_2(@JvmField val a: Int)
