/*
 * Adapts a file-tree node list for display. The current parent becomes a header row labelled "..",
 * selection is limited to PathNode entries, and selected rows are highlighted.
 */
package unnamed

import android.view.ViewGroup
import com.evretor.editor.java.R
import com.evretor.filemanager.FileView
import com.evretor.filemanager.PathNode
import com.evretor.filemanager.setLabel
import com.evretor.tree.NodeAdapter
import com.evretor.tree.NodeList
import com.evretor.tree.NodeView

class PathNodeAdapter(nodeList: NodeList) : NodeAdapter(nodeList) {
    override val headerNode: TreeNode?
        get() = currentParent

    override fun selectNode(node: TreeNode) {
        if (node is PathNode)
            super.selectNode(node)
    }

    override fun bindView(position: Int, view: NodeView?, group: ViewGroup?): NodeView {
        val node = getNodeAt(position)
        val v = node.asView(appContext, view)
        v.node = node

        // Set label of the header node
        if (position == 0 && headerNode != null) {
            (v as FileView).setLabel("..")
        }

        // Both branches set a background, so a reused view never keeps the highlight of an earlier
        // selected row.
        if (selectedNodes.contains(node)) v.setBackgroundResource(android.R.color.holo_blue_light)
        else v.setBackgroundResource(R.drawable.state_selector)
        return v
    }

}
