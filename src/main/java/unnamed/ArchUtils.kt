/*
 * Works out the device's CPU architecture and converts architecture names to Arch values.
 */
package unnamed

import android.os.Build
import com.evretor.app.core.AppContext
import com.evretor.packagemanager.Arch
import java.util.regex.Pattern

object ArchUtils {
	private val archPattern =
		Pattern.compile("(.*?)(?:_(arm|x86))?(?:_@(\\d+))?\\.qpk")

	/**
	 * Computed once on first access; 64-bit is assumed only when API 21 or later reports a 64-bit
	 * ABI. If no branch matches, the exception propagates and the next access retries.
	 */
	val currentArch: Arch by lazy {
		val is64Bit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val abis = Build.SUPPORTED_64_BIT_ABIS
			abis.isNotEmpty()
		} else {
			false
		}
		when {
			AppContext.cpuAbi.startsWith("arm") -> {
				if (is64Bit) Arch.ARM64 else Arch.ARM
			}

			AppContext.cpuAbi.contains('x') -> {
				if (is64Bit) Arch.X64 else Arch.X86
			}

			else -> throw IllegalStateException("Unsupported architecture")
		}
	}

	fun isArch(arch: String): Boolean {
		return when (arch) {
			"arm", "x86", "x64", "arm64" ->
				true

			else ->
				false
		}
	}

	/**
	 * Accepts exactly the four names isArch approves; any other name throws
	 * IllegalArgumentException.
	 */
	fun parse(arch: String): Arch {
		return when (arch) {
			"arm" -> Arch.ARM
			"x86" -> Arch.X86
			"x64" -> Arch.X64
			"arm64" -> Arch.ARM64
			else -> throw IllegalArgumentException(
				"$arch not an arch. Use isArch() before calling this function."
			)
		}
	}
}
