package com.weltelix.map2deditor;

import ca.fentatec.jdryad.render.CoordinateSystem;
import ca.fentatec.jdryad.render.PhysicalCamera;

/**
 * The editor's game. It starts paused, since the editor edits the map rather than plays it.
 */
public class Game extends ca.fentatec.jdryad.Game {
    
    /**
     * In degrees, used as the vertical angle, so the canvas height alone fixes how much of the
     * world shows.
     */
    public static final float FIELD_OF_VIEW = 45.0f;
    public static final float NEAR_Z = 0.1f;
    public static final float FAR_Z = 1000.0f;
    public static final float CAMERA_Z = 5.0f;
    
    public Game() {
        setPaused(true);
    }
    
    @Override
    public void loadContent() {
        // No projection yet. resize sets it from the canvas and reads the camera, so the camera is
        // set first.
        PhysicalCamera camera = new PhysicalCamera(this, null);
        camera.setZPos(CAMERA_Z);
        getRenderManager().setCamera(camera);
        resize();
    }
    
    /**
     * Keeps the camera's projection at the canvas's aspect ratio, so a square image stays square.
     */
    @Override
    public void resize() {
        CoordinateSystem canvas = getRenderManager().getRenderer().getCoordinateSystem();
        // A canvas with no height yet has no aspect ratio to follow.
        if (canvas.getHeight() > 0) {
            getRenderManager().getCamera().setProjectionMatrix(PhysicalCamera.perspectiveY(FIELD_OF_VIEW,
                    canvas.getWidth() / canvas.getHeight(), NEAR_Z, FAR_Z));
        }
    }
}
