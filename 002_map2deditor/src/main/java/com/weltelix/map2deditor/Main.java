/*
 * Builds the editor: a paused Game with a SelectTool active, one EntityRenderable per image path
 * laid out in a row on the x axis, and an explorer node per entity under a root named Map. Each
 * entity keeps its node, which is named after the image file. The frame adds the node explorer,
 * the render panel and the cursor position label in that order, and EditorTest reads them back by
 * that component order.
 */
package com.weltelix.map2deditor;

import com.weltelix.map2deditor.model.EntityRenderable;
import com.weltelix.map2deditor.tool.SelectTool;
import com.weltelix.map2deditor.tool.ToolManager;
import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jbox2d.common.Vec2;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Starts the editor with the image files named on the command line.
 */
public class Main {
    
    /**
     * The distance between the centres of neighbouring images, in world units.
     */
    public static final float IMAGE_SPACING = 1.25f;
    
    public static void main(final String[] args) {
        // open builds Swing components, so it runs on the event thread.
        SwingUtilities.invokeLater(() -> open(args));
    }
    
    /**
     * Opens the editor's window: the node explorer, the render panel and the cursor position.
     */
    public static JFrame open(String[] imagePaths) {
        Game game = new Game();
        ToolManager toolManager = new ToolManager(game);
        toolManager.activateTool(new SelectTool(game, toolManager));
        
        // Nodes are added in path order, so the explorer lists the files as given.
        Children.Array entityNodes = new Children.Array();
        AbstractNode root = new AbstractNode(entityNodes);
        root.setDisplayName("Map");
        for (int i = 0; i < imagePaths.length; i++) {
            EntityRenderable entity = new EntityRenderable(game);
            entity.setImage(imagePaths[i]);
            // Centres the row on x 0: with three images, i - 1 gives offsets -1.25, 0 and 1.25;
            // with two, -0.625 and 0.625.
            entity.getBody().setTransform(new Vec2((i - 0.5f * (imagePaths.length - 1)) * IMAGE_SPACING, 0), 0);
            AbstractNode node = new AbstractNode(Children.LEAF);
            node.setDisplayName(new File(imagePaths[i]).getName());
            entity.setNode(node);
            entityNodes.add(new Node[] {node});
            game.getEntityManager().registerEntity(entity);
        }
        NodeExplorer.instance().getExplorerManager().setRootContext(root);
        NodeExplorer.instance().setPreferredSize(new Dimension(200, 480));
        
        RenderPanel renderPanel = new RenderPanel(game, toolManager);
        renderPanel.setPreferredSize(new Dimension(640, 480));
        
        JFrame frame = new JFrame("Map 2D Editor");
        // Disposing the window disposes the GL panel, whose game then unloads its content.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(NodeExplorer.instance(), BorderLayout.WEST);
        frame.add(renderPanel, BorderLayout.CENTER);
        frame.add(new CursorPositionStatusLineElement().getStatusLineElement(), BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
