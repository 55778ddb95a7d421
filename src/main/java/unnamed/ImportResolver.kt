package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import java.util.regex.Pattern

object ImportResolver {
    private val importPattern = Pattern.compile("import\\s+(?:static\\s+)?(.+?);")
    private val whitespaceRegex = "\\s+".toRegex()

    fun resolveImport(context: JavaContext, text: String, name: String): String? {
        // check explicit imports
        val simpleName = if (name.indexOf('.') == -1) name else name.substring(0, name.indexOf('.'))
        val namePattern = Pattern.compile("import\\s+(?:static\\s+)?(.*?\\.)" + Pattern.quote(simpleName) + " *;")
        val matcher = namePattern.matcher(text)
        if (matcher.find()) {
            val matchedValue = matcher.group(1) + name
            return matchedValue
        }
        // check wildcard imports
        val wpattern = Pattern.compile("import\\s+(?:static\\s+)?(.*?)\\.\\*\\;")
        val wmatcher = wpattern.matcher(text)
        while (wmatcher.find()) {
            val matchedValue = wmatcher.group(1)
            val resolved = context.findClass("$matchedValue.$simpleName")
            if (resolved !is JavaNode) continue
            return "$matchedValue.$name"
        }
        return null
    }

    // A name that no import covers: a class of the text's package, else the name as written (a package, or a
    // java.lang class, which the callers look up next)
    fun resolve(context: JavaContext, text: String, name: String): String {
        val samePackage = SourceTextUtils.getPackageName(text) + "." + name
        return resolveImport(context, text, name) ?: if (context.containsClass(samePackage)) samePackage else name
    }
}
