// Stand-in for a support library's action mode and its platform wrapper (not served under these names).
package l

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View

/** The support action mode. */
interface a_2 {
    fun setTitle(title: CharSequence?)
    fun setTitle(resId: Int)
    fun setSubtitle(subtitle: CharSequence?)
    fun setSubtitle(resId: Int)
    fun setCustomView(view: View?)
    fun invalidate()
    fun finish()
    fun getMenu(): Menu
    fun getTitle(): CharSequence?
    fun getSubtitle(): CharSequence?
    fun getCustomView(): View?
    fun getMenuInflater(): MenuInflater
}

/** A platform ActionMode wrapping the support mode [b]; its menu is wrapped too. */
class e_2(private val context: Context, @JvmField val b: a_2) : ActionMode() {
    override fun setTitle(title: CharSequence?) = b.setTitle(title)
    override fun setTitle(resId: Int) = b.setTitle(resId)
    override fun setSubtitle(subtitle: CharSequence?) = b.setSubtitle(subtitle)
    override fun setSubtitle(resId: Int) = b.setSubtitle(resId)
    override fun setCustomView(view: View?) = b.setCustomView(view)
    override fun invalidate() = b.invalidate()
    override fun finish() = b.finish()
    override fun getMenu(): Menu = m.c0_2(context, b.getMenu() as m.n_2)
    override fun getTitle() = b.getTitle()
    override fun getSubtitle() = b.getSubtitle()
    override fun getCustomView() = b.getCustomView()
    override fun getMenuInflater() = b.getMenuInflater()
}
