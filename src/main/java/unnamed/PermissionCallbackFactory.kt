/*
 * Gives the request code for a permission request made with a callback. Request codes must fit in
 * the lower 16 bits; the callback is found again by its permissions, not by this code.
 */
package unnamed

object PermissionCallbackFactory {
    fun create(callback: Any): Int = callback.hashCode() and 0xffff
}
