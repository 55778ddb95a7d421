/*
 * Posts and updates an ongoing progress notification for one file operation, using this object's
 * hash code as the notification id so each instance replaces only its own entry. showNotification
 * registers the instance with the app's intent manager, then builds a title from the operation
 * type and current node, plus a size and percent line once sizing is finished. Tapping the
 * notification sends a single-top intent to AppActivity carrying that hash code. receive matches
 * it, unregisters, and cancels the notification, after which isCancelled reports true.
 */
package com.evretor.filemanager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentReceiver
import com.evretor.editor.java.R
import unnamed.ToastUtils

class FileOperationNotif(private val operation: FileOperation): IntentReceiver {

    companion object {
        private val showAction = "com.evretor.filemanager.action.show"
        private val hashCodeKey = "com.evretor.filemanager.key.hash_code"
    }

    private val appContext = operation.appContext
    private val context = operation.context
    private val notificationManager = context
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private var cancelled = false

    val isCancelled: Boolean
        get() = cancelled

    fun showNotification() {
        // Registration happens on every call and before anything is posted, so a tap on the
        // notification can always be routed back here.
        appContext.intentManager.register(this)

        val currentNode = operation.currentNode

        // Type codes are 1 copy, 2 cut and 3 delete. Any other value throws before a notification
        // is posted, but after the registration above.
        val message = when(operation.operationType) {
            2 -> "Cutting ${currentNode?.name ?: "..." }"
            1 -> "Copying ${currentNode?.name ?: "..." }"
            3 -> "Deleting ${currentNode?.name ?: "..." }"
            else -> throw IllegalArgumentException("Unknown operation type")
        }


        // Totals are shown only after isFutureDone. Before that the line reads "Calculating Size";
        // afterwards it reads processed size, total size, then the percent, for example "... / ...
        // 42%".
        val contentInfo = if(operation.isFutureDone) {
            "${ToastUtils.formatSize(operation.processedBytes)} / ${ToastUtils.formatSize(operation.totalSize)} ${operation.progressPercent}%"
        } else {
            "Calculating Size"
        }

        val drawableId = when(operation.operationType) {
            2 -> R.drawable.ic_content_cut_24dp
            1 -> R.drawable.ic_content_copy_24dp
            3 -> R.drawable.ic_delete_24dp
            else -> throw IllegalArgumentException("Unknown operation type")
        }

        val showIntent = Intent(showAction).apply {
            putExtra(hashCodeKey, this@FileOperationNotif.hashCode())
            setClassName(context, AppActivity::class.java.name)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The hash code as request code keeps separate operations from sharing one PendingIntent.
        // FLAG_ONE_SHOT lets it fire only once.
        val showPendingIntent =
            PendingIntent.getActivity(
                context,
                hashCode(), showIntent,
                PendingIntent.FLAG_ONE_SHOT
            )

        // With setOngoing the user cannot swipe the notification away. Progress is out of 100 and
        // becomes indeterminate while isInconsistent is true.
        val builder =
            NotificationCompat.Builder(context, "FileOperation")
                .setOngoing(true)
                .setWhen(operation.startTimeMillis)
                .setContentTitle(message)
                .setContentText(message)
                .setContentIntent(showPendingIntent)
                .setSmallIcon(drawableId)
                .setProgress(100, operation.progressPercent, operation.isInconsistent)


        // build notification subtext
        if(Build.VERSION.SDK_INT >= 24)
            builder.setSubText(contentInfo)
        else
            builder.setContentInfo(contentInfo)
        // notif update
        notificationManager.notify(hashCode(), builder.build())
    }

    fun cancelNotification() {
        // Uses the same id as notify, so only this instance's notification is removed. The flag is
        // set even if nothing was ever posted.
        notificationManager.cancel(hashCode())
        cancelled = true
    }

    override fun receive(intent: Intent): Boolean {
        // Both the action and the hash extra must match. A missing extra reads as 0. True means
        // the intent was handled here; any other intent gets false.
        if(intent.action == showAction && intent.getIntExtra(hashCodeKey, 0) == hashCode()) {
            appContext.intentManager.unregister(this)
            cancelNotification()
            return true
        }
        return false
    }
}
