/*
 * An analysis result with a type, message, line and location. Uri is not Serializable, so the
 * location is kept as a string, and the transient Uri is parsed again on first use after
 * deserialization.
 */
package com.evretor.ide

import android.net.Uri
import java.io.Serializable

public class Problem(type:Type, message:String, uri: Uri, line:Int) : Serializable {

	public val type:Type
	public val message:String
	public val line:Int

	@Transient private var uri:Uri? = null
	private var backupUri:String

	public val priority:Int
		get() = type.getPriority()

	public fun getUri():Uri {
		parseUri()
		return uri!!
	}

	private fun parseUri():Uri? {
		if (uri == null) {
			uri = Uri.parse(backupUri)
		}
		return uri
	}

	override fun equals(obj:Any?):Boolean {
		if (!(obj is Problem)) {
			return false
		}
		var p = obj as Problem
		return type == p.type && getUri() == p.getUri() && line == p.line && message == p.message
	}

	override fun hashCode():Int {
		// Sums the same four fields that equals compares, so equal problems get equal hashes.
		return type.hashCode() + getUri().hashCode() + line + message.hashCode()
	}

	override fun toString():String {
		return "Problem: type ${type.name} uri ${getUri()} line ${line} message ${message}";
	}

	init {
		this.type = type
		this.message = message
		this.line = line
		this.backupUri = uri.toString()
	}

	public enum class Type(priority: Int) {
		ERROR(10),
		WARNING(9),
		TODO(8);
		
		private val priority:Int = priority
		public fun getPriority():Int {
			return priority
		}
	}

	public companion object {
		private const val serialVersionUID = 3L
	}
}
