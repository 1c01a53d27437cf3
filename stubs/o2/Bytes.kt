// Stand-in for a crypto library's byte-string value (not served under this name).
package o2

/** Bytes [a]. */
class a_2(@JvmField val a: ByteArray)
