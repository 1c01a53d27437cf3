// Stand-in for a plug-in library's result type (not served under this name).
package v2

/** Result of a platform call: a success, or an error with its details and message. */
interface d_2 {
    fun success(result: Any?)
    fun a(details: Any?, message: String?)
}
