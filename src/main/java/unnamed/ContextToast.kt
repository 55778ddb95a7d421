/*
 * Shows a toast on a Context, as ToastUtils.showToast does.
 */
package unnamed

import android.content.Context

fun Context.toast(message: CharSequence) = ToastUtils.showToast(this, message)
