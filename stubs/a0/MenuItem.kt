// Stand-in for a support library's menu item (not served under this name).
package a0

import android.view.MenuItem

/** A support MenuItem. */
interface a_2 : MenuItem
