/*
 * Walks a directory tree recursively and collects entries whose bare name fully matches a regex,
 * optionally keeping only files or only directories through the FILTER constants. Subdirectories
 * are searched whether or not they match. Results come depth-first in listFiles order. A directory
 * that cannot be listed adds nothing.
 */
package unnamed

import java.io.File

public object FileFinder {

    public val FILTER_ALL: Int = 0;

    public val FILTER_FILES: Int = 1;

    public val FILTER_DIRECTORIES: Int = 2;

    @JvmOverloads
    public fun findFiles(path: File, regex: String, filter: Int = FILTER_ALL): Collection<File> {
        val ret = arrayListOf<File>();
        val files = path.listFiles();

        if (files != null) {
            for (f in files) {
                val name = f.name;

                // matches needs the whole name to match, so "txt" does not match "notes.txt" but
                // ".*\\.txt" does.
                if (name.matches(regex.toRegex())) {
                    if (filter == FILTER_ALL) {
                        ret.add(f);
                    } else if (filter == FILTER_FILES && f.isFile) {
                        ret.add(f);
                    } else if (filter == FILTER_DIRECTORIES && f.isDirectory) {
                        ret.add(f);
                    }
                }

                if (f.isDirectory) {
                    ret.addAll(findFiles(f, regex, filter));
                }
            }
        }

        return ret;
    }
}
