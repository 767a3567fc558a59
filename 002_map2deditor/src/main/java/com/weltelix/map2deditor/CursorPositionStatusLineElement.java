package com.weltelix.map2deditor;

import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.Camera;
import ca.fentatec.jdryad.utils.MathUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.openide.awt.StatusLineElementProvider;

/**
 * A status line element showing the world position at z = 0 under the cursor.
 */
public class CursorPositionStatusLineElement implements StatusLineElementProvider {
    
    /**
     * Static, so updateCursorPosition reaches the label that every instance hands out.
     */
    private static final JLabel label = new JLabel(" ");
    
    @Override
    public Component getStatusLineElement() {
        return label;
    }
    
    /**
     * Shows the world position under the cursor, as the game's camera sees it.
     */
    public static void updateCursorPosition(Game game) {
        Camera camera = game.getRenderManager().getCamera();
        Vector2f cursorPosition = InputManager.getInstance().getCursorPosition();
        // The ray through the cursor is followed to the plane z = 0.
        Vector3f position = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(cursorPosition),
                camera.screenSpaceToRayDirection(cursorPosition), 0);
        label.setText(String.format("x: %.2f  y: %.2f", position.x, position.y));
    }
}
