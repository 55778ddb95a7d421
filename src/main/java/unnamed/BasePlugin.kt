/*
 * The one base class of the app's services (plugins): each is built with the AppContext by
 * ServiceManager, and may name window classes whose settings belong to it.
 */
package unnamed

import android.content.Context
import com.evretor.app.core.AppContext

abstract class BasePlugin(val appContext: AppContext) {

    val context: Context
        get() = appContext.context

    /**
     * Window classes whose settings are loaded together with this service's.
     */
    open fun getWindowClasses(): List<Class<*>> = emptyList()
}
