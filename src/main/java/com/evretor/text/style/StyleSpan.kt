package com.evretor.text.style

/**
 * A simple marker interface for self-implementing styles. An
 * analogue to [android.text.style.ParcelableSpan].
 */
interface StyleSpan
