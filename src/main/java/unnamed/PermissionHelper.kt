/*
 * Whether a permission is granted: PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED.
 */
package unnamed

import android.content.Context
import android.support.v4.content.ContextCompat

object PermissionHelper {
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
