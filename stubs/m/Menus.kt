// Stand-in for a support library's menu classes and their platform wrappers (not served under these names).
package m

import android.content.Context
import android.view.Menu
import android.view.MenuItem

/** A support Menu. */
interface n_2 : Menu

/** A platform Menu wrapping [menu]. */
class c0_2(context: Context, menu: n_2) : Menu by menu

/** A platform MenuItem wrapping [item]. */
class u_2(context: Context, item: a0.a_2) : MenuItem by item
