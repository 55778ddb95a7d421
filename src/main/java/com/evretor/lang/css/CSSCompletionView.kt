/*
 * A CSS completion view that adds nothing to DefaultCompletionView.
 */
package com.evretor.lang.css

import android.content.Context
import com.evretor.lang.DefaultCompletionView

class CSSCompletionView(context: Context) : DefaultCompletionView(context)
