/*
 * The child views of a ViewGroup, in index order.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: List<View>
    get() = ToastUtils.getChildViews(this)
