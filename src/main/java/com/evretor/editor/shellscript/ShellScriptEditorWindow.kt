/*
 * Sets up a shell script editor window that paints commands, variables, comments and quoted
 * strings, indents on do/then/else and braces, and can run the file. Run checks for the Android
 * shell shebang and confirms unsaved changes. runScript then marks the file executable and hands
 * its path to the Console service's "runscript" command.
 */
package com.evretor.editor.shellscript

import android.net.Uri
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.console.Console
import com.evretor.editor.java.R
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.AndroidUtils

@com.evretor.app.util.Build(value=["com.evretor.ide","com.evretor.editor.shellscript","com.evretor.terminal"])
class ShellScriptEditorWindow(uri:Uri):IndentingEditorWindow(uri) {

	

	companion object {

		private const val serialVersionUID=0L

        // Commands at the start of a statement that are not followed by an assignment
        private var commandPattern=
		"(?<=\\A|\n|;|\\(|\\||&&)(?: |\t)*(" +

		"acpi|base64|basename|blkid|blockdev|bunzip2|bzcat|" +
		"cal|cat|catv|chattr|chgrp|chmod|chown|chroot|chvt|cksum|clear|cmp|comm|" +
		"count|cp|cpio|cut|date|df|dirname|dmesg|dos2unix|du|echo|egrep|eject|" +
		"env|expand|factor|fallocate|false|fgrep|file|find|flock|free|" +
		"freeramdisk|fsfreeze|fstype|fsync|grep|groups|" +
		"halt|head|help|hexedit|hostid|hostname|hwclock|id|ifconfig|inotifyd|" +
		"insmod|install|ionice|iorenice|iotop|" +
		"kill|killall|killall5|" +
		"link|ln|login|logname|losetup|ls|lsattr|lsmod|lspci|lsusb|" +
		"makedevs|md5sum|mix|mkdir|mkfifo|mknod|mkpasswd|mkswap|mktemp|modinfo|" +
		"mount|mountpoint|mv|" +
		"nbd-client|nc|netcat|netstat|nice|nl|nohup|nproc|nsenter|" +
		"od|oneit|partprobe|passwd|paste|patch|pgrep|pidof|pivot_root|pkill|pmap|poweroff|printenv|" +
		"printf|ps|pwd|pwdx|" +
		"readahead|readlink|realpath|reboot|renice|reset|rev|rfkill|rm|rmdir|rmmod|" +
		"sed|seq|setsid|sha1sum|shred|sleep|sort|split|stat|strings|su|swapoff|swapon|" +
		"switch_root|sync|sysctl|" +
		"tac|tail|taskset|tee|time|timeout|top|touch|true|truncate|tty|tunctl|" +
		"ulimit|umount|uname|uniq|unix2dos|unlink|unshare|uptime|usleep|uudecode|uuencode|" +
		"vconfig|vmstat|" +
		"w|wc|which|who|whoami|" +
		"xargs|xxd|" +
		"yes|" +

		"cd|for|while|do|done|break|if|then|else|fi|case|in|esac|exit" +

		")(\\b)(?! *\\=)"
	}
	
	override fun init(){
		super.init()
		addOffsetter("\\b(?:do|then|else)\\b")
		addDeoffsetter("(?:\\b(?:done|fi|esac)\\b|;;) *")
		addOffsetter("\\{")
		addDeoffsetter("\\}")
	}

	@UIAction(icon=R.drawable.play_arrow,priority=1)
	fun Run():Boolean {
		// The check looks for the shebang anywhere in the text, not only on the first line. When
		// it is missing, the method shows a hint and returns without running.
		if(!text.contains("#!/system/bin/sh")){
			AndroidUtils.show(context,"In android use #!/system/bin/sh as the shebang")
			return true
		}
		// Confirmation is asked for modified text because runScript passes the file from the uri,
		// not the editor text.
		if(!isModified){
			runScript()
		}else{
			ConfirmationDialog(appContext).apply {
				setMessage("File not saved!.\nAre you sure you want to continue.")
				setOnConfirmedListener{runScript()}
				open()
			}
		}
		return true
	}	
	
	private fun runScript(){
		val file=AndroidUtils.getFile(uri,context)
		file.setExecutable(true)
		appContext.getService(Console::class.java).executeCommand("runscript",file.path)
	}
		
	@Setting(path="Editor.Shell script.Highlighting",type=SettingType.COLOR,minimum=0xff000080.toInt())
	fun Keywords(color:Int){
		// A command is painted only right after the start of the text, a newline, ';', '(', '|' or
		// "&&", plus optional spaces or tabs, and never when '=' follows. In "if x; then echo hi",
		// "if" and "then" match but "echo" does not, and "count=3" is skipped.
		editorView.highlight(commandPattern,color,true)
		editorView.highlight("\\$\\{.*?\\}|\\$(\\w|\\d|_)+?\\b",color)
	}

	@Setting(path="Editor.Shell script.Highlighting",type=SettingType.COLOR,minimum=0xff0000ff.toInt())
	fun Variables(color:Int){
		// Takes "${" up to the first '}', or '$' with word characters up to a word boundary, so
		// "$HOME/bin" paints "$HOME".
		editorView.highlight("\\$\\{.*?\\}|\\$(\\w|\\d|_)+?\\b",color)
	}

	@Setting(path="Editor.Shell script.Highlighting",type=SettingType.COLOR,minimum=0xff888888.toInt())
	fun Comment(color:Int){
		// Only lines whose first non-blank character is '#' are painted, so the shebang line is
		// painted but "echo hi # note" is not.
		editorView.highlight("(?m)^\\s*#.*?(\n|\\z)",color)
	}
	
	@Setting(path="Editor.Shell script.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	fun Quotes(color:Int){
		// A quote not preceded by a lone backslash opens the string. It closes at the next
		// unescaped quote on the same line, and otherwise the colour runs to the end of the line
		// or text.
		editorView.highlight("(?<![^\\\\]\\\\)'([^\n]*?(?<![^\\\\]\\\\)'|(.*?(\n|\\z)))",color,true)
	}

	@Setting(path="Editor.Shell script.Highlighting",type=SettingType.COLOR,minimum=0xff008000.toInt())
	fun DoubleQuotes(color:Int){
		editorView.highlight("(?<![^\\\\]\\\\)\"([^\n]*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))",color,true)
	}

	
	@Setting(path="Editor.Shell script",minimum=4)
    fun Indentation(width:Int){
		super.setIndentation(width)
	}
	@Setting(path="Editor.Shell script",defaultValue="Spaces")
	@PossibleValues(stringValues=["Tabs","Spaces"])
    fun IndentationType(option:String){
		super.setIndentationType(option)
	}
}
