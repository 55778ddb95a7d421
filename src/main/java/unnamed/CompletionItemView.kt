/*
 * The row of an HTML element or attribute completion: icon and label, as DefaultCompletionView.
 */
package unnamed

import android.content.Context
import com.evretor.lang.DefaultCompletionView

class CompletionItemView(context: Context) : DefaultCompletionView(context)
