// Stand-in for the host platform: a node of a tree.
package kd.bos.entity.tree;

public class TreeNode {
    public String getId() {
        throw new UnsupportedOperationException("filled by #4");
    }
}
