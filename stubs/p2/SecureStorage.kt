// Stand-in for a secure-storage library's classes (not served under these names): the migration
// callback type and the storage's delete-all.
package p2

import android.content.SharedPreferences

/** Callback of a storage operation. */
interface i_2<T> {
    fun onSuccess(result: T)
    fun b(error: Exception)
}

/** Secure storage; [a_3] holds its options. */
class c_2(@JvmField val a_3: Options) {
    /** [c]: delete all data when a migration fails. */
    class Options(@JvmField val c: Boolean)

    /** Deletes all stored data, then tells [callback]. */
    fun d(preferences: SharedPreferences, callback: i_2<Void?>) {
        preferences.edit().clear().commit()
        callback.onSuccess(null)
    }
}
