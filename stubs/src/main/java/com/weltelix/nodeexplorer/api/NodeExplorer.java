/*
 * Stand-in for the maker's node explorer module, which can't be had: the editor's explorer of
 * nodes, handing on to the NetBeans explorer (an ExplorerManager shown in a BeanTreeView).
 */
package com.weltelix.nodeexplorer.api;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;

import javax.swing.JPanel;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;

public class NodeExplorer extends JPanel implements ExplorerManager.Provider {
    
    private static NodeExplorer instance = null;
    
    private final ExplorerManager explorerManager = new ExplorerManager();
    private final BeanTreeView view = new BeanTreeView();
    
    private NodeExplorer() {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
    }
    
    public static synchronized NodeExplorer instance() {
        if (instance == null) {
            instance = new NodeExplorer();
        }
        return instance;
    }
    
    @Override
    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }
    
    public void expandNode(Node node) {
        view.expandNode(node);
    }
    
    /**
     * @throws IllegalArgumentException when a node is not under the explored root, or the
     * selection is refused
     */
    public void setSelectedNodes(Node[] nodes) {
        try {
            explorerManager.setSelectedNodes(nodes);
        }
        catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
}
