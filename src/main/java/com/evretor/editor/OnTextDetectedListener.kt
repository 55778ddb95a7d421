/*
 * Declares an empty marker interface with no methods.
 */
package com.evretor.editor

interface OnTextDetectedListener
