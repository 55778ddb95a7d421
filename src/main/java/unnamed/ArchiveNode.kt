/*
 * Presents one path inside an ArchiveFile as a PathNode, so archive contents can be browsed like
 * ordinary files. Metadata and streams are looked up by path through archive.findEntry on every
 * access. Children are worked out once, by scanning all entry names for paths one level below this
 * node. A path with no entry of its own, such as a folder implied by deeper entries, counts as a
 * directory when it has children. Nodes cannot be deleted: delete always returns false.
 */
package unnamed

import com.evretor.filemanager.PathNode
import com.evretor.filemanager.archive.ArchiveFile
import java.io.InputStream
import org.apache.commons.compress.archivers.ArchiveEntry

class ArchiveNode(override val path: String, private val archive: ArchiveFile, parentNode: ArchiveNode?) : PathNode() {

    /**
     * Top-level nodes have no ArchiveNode parent, so their parent is the archive's own node.
     */
    override val parent: PathNode? = parentNode ?: archive.node;

    override val name: String
        get() {
            // Takes the text after the last slash. With no slash the index is 0 and the whole path
            // is the name.
            val index = path.lastIndexOf('/') + 1;

            return path.substring(index);
        }

    val entry: ArchiveEntry?
        get() = archive.findEntry(path);

    override val isFile: Boolean
        get() = entry?.let { !it.isDirectory } ?: false;

    override val isDirectory: Boolean
        get() = entry?.isDirectory ?: hasChildren();

    override val size: Long
        get() {
            // A directory's size is the recursive sum of the sizes of everything below it.
            if (isDirectory) {
                var total = 0L;

                for (node in children) {
                    total += node.size;
                }

                return total;
            }

            return entry!!.size;
        }

    override val lastModified: Long
        get() = entry?.lastModifiedDate?.time ?: 0;

    override val inputStream: InputStream?
        get() {
            var input: InputStream?;

            // Any failure, including a missing entry, gives null instead of throwing.
            try {
                val entry = archive.findEntry(path)!!;

                input = archive.openEntry(entry)!!;
            } catch (e: Exception) {
                e.printStackTrace();
                input = null;
            }

            return input;
        }

    override fun hasChildren(): Boolean {
        return children.isNotEmpty();
    }

    override fun delete(): Boolean {
        return false;
    }

    override val children: List<PathNode> by lazy {
        // A file uses the superclass's children.
        if (isFile) return@lazy super.children;

        // Direct children are the distinct entry paths one level below this node.
        val names = mutableListOf<String>();
        // The trailing slash keeps "docs" from matching entries under "docs2/". For "docs",
        // "docs/img/a.png" is cut at the next slash to "docs/img", while "docs/readme.txt" stays
        // whole.
        val tmp = path + "/";

        archive.entries.forEach {
            if (it.name.indexOf(tmp) == 0) {
                var name = it.name;
                val index = name.indexOf("/", tmp.length);

                if (index != -1) {
                    name = name.substring(0, index);
                }

                names.add(name);
            }
        }

        ArrayList<PathNode>().also { list ->
            names.toHashSet().forEach {
                // Drops the "docs/" entry itself, which is empty once the prefix is removed.
                if (it.replace(tmp, "").isNotEmpty()) {
                    list.add(ArchiveNode(it, archive, this));
                }
            }
        }
    }
}

// The archive's entries, as ArchiveFile.getEntries gives them
private val ArchiveFile.entries: List<ArchiveEntry>
    get() = getEntries()
