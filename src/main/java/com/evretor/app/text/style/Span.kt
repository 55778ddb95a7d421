/*
 * Marker interface with no members, implemented by BoldSpan and ItalicSpan.
 */
package com.evretor.app.text.style

interface Span
