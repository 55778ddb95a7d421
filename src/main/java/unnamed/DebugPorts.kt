/*
 * Finds a local TCP port for a debuggee to listen on.
 */
package unnamed

import java.net.ServerSocket

object DebugPorts {
    // The system hands out a port that is free now; the socket is closed again at once
    fun findFreePort(): Int = ServerSocket(0).use { it.localPort }
}
