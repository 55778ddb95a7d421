/*
 * The browser window's name for ToastUtils (showToast).
 */
package unnamed

typealias ResourceUtils = ToastUtils
