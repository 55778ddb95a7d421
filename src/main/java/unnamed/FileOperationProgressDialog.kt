/*
 * Horizontal progress dialog that mirrors the state of a FileOperation. The constructor sets up
 * the buttons and shows the dialog at once through updateDialog, and each later updateDialog call
 * refreshes the title, message, indeterminate flag and percentage. Hide only dismisses the dialog,
 * while Cancel forwards to the operation. Back presses and outside touches cannot close it.
 */
package unnamed

import android.app.ProgressDialog
import android.content.DialogInterface
import com.evretor.filemanager.FileOperation

public class FileOperationProgressDialog(private val operation: FileOperation) : ProgressDialog(operation.context) {

    init {
        // An empty number format hides the value/max text, so only the percentage shows.
        setProgressNumberFormat("");
        setMax(100);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setButton(DialogInterface.BUTTON_POSITIVE, "Hide", DialogInterface.OnClickListener { _, _ ->
            this@FileOperationProgressDialog.dismiss();
        })

        setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", DialogInterface.OnClickListener { _, _ ->
            this@FileOperationProgressDialog.operation.cancel();
        })

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        updateDialog();
    }

    public fun getOperation(): FileOperation {
        return operation;
    }

    public fun updateDialog() {
        val opType = operation.operationType;
        val futureDone = operation.isFutureDone;
        val currentNode = operation.currentNode;
        val isInconsistent = operation.isInconsistent;

        // Types 1, 2 and 3 map to copy, cut and delete. Any other value throws, and because init
        // calls updateDialog, the constructor throws too.
        val title =
                "${when (opType) {
                    1 -> "Copying";
                    2 -> "Cutting";
                    3 -> "Deleting";
                    else -> throw IllegalArgumentException("Unknown operation type");
                }}...";

        // Deletion names the current node right away. Copy and cut show "Calculating size..."
        // until the size future is done.
        val message =
                if (futureDone || opType == 3) "${currentNode?.name}..."
                else "Calculating size...";

        setTitle(title);
        setMessage(message);
        setIndeterminate(isInconsistent);
        setProgress(operation.progressPercent);
        // show() runs on every update, so a dialog hidden with Hide reappears at the next update.
        show();
    }
}
