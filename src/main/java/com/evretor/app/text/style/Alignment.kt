/*
 * Lists four text alignments: justified, left, center and right.
 */
package com.evretor.app.text.style

enum class Alignment
{
	JUSTIFIED,
	LEFT,
	CENTER,
	RIGHT,
}
