/*
 * Runs the whole editor through Main.open with three generated images and drives it with Robot
 * clicks, drags, shift as a modifier and the Delete key. It checks screen pixels and the node
 * explorer's selection. Setup writes the images as PNG files, opens the window on the event thread
 * and reads the game's entities through RenderPanel's private game field; teardown sends a
 * window-closing event. The tests cover selection and deletion, the entities' selection flags,
 * resizing, focus, and panning and zooming the camera.
 */
package com.weltelix.map2deditor;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.Entity;

import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.openide.nodes.Node;

/**
 * The editor as Main starts it, with a red 2:1, a green square and a yellow 1:2 image side by side;
 * with the view 640x480 their centres are drawn at x 175, 320 and 465, y 240.
 */
public class EditorTest {

    private JFrame frame;
    private RenderPanel view;
    private Robot robot;
    /**
     * Filled in setup in the entity manager's order; the tests take indexes 0, 1 and 2 as the red,
     * green and yellow images.
     */
    private final List<EditableEntity> entities = new ArrayList<>();

    private static String image(String name, Color color, int width, int height) throws Exception {
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = pixels.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File file = new File(System.getProperty("java.io.tmpdir"), name + ".png");
        ImageIO.write(pixels, "png", file);
        return file.getPath();
    }

    @Before
    public void start() throws Exception {
        Assume.assumeFalse("aarch64".equals(System.getProperty("os.arch")));
        String[] paths = {image("red", Color.RED, 200, 100), image("green", Color.GREEN, 100, 100),
            image("yellow", Color.YELLOW, 100, 200)};
        SwingUtilities.invokeAndWait(() -> frame = Main.open(paths));
        // Main adds the explorer, the render panel and the status label in that order, so index 1
        // is the panel.
        view = (RenderPanel) frame.getContentPane().getComponent(1);
        robot = new Robot();
        // Each Robot event waits 40 ms, and the first 1.5 s lets the window appear and draw before
        // any check.
        robot.setAutoDelay(40);
        robot.delay(1500);
        java.lang.reflect.Field game = RenderPanel.class.getDeclaredField("game");
        game.setAccessible(true);
        ((Game) game.get(view)).getEntityManager().performOnAllEntities(e -> entities.add((EditableEntity) e));
    }

    @After
    public void close() throws Exception {
        if (frame != null) {
            // A closing event runs the frame's dispose-on-close, as a user closing the window
            // would.
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
    }

    private Point screen(int x, int y) {
        Point origin = view.getLocationOnScreen();
        return new Point(origin.x + x, origin.y + y);
    }

    private Color pixel(int x, int y) {
        // Waits so a frame drawn after the last input is on screen.
        robot.delay(200);
        Point p = screen(x, y);
        return robot.getPixelColor(p.x, p.y);
    }

    private void press(int x, int y, int button, int key) {
        Point p = screen(x, y);
        robot.mouseMove(p.x, p.y);
        // The key goes down before the button and comes up after it, so the modifier is held for
        // the whole press and release.
        if (key != 0) {
            robot.keyPress(key);
        }
        robot.delay(100);
        robot.mousePress(button);
        robot.delay(100);
    }

    private void release(int x, int y, int button, int key) {
        Point p = screen(x, y);
        robot.mouseMove(p.x, p.y);
        robot.delay(100);
        robot.mouseRelease(button);
        if (key != 0) {
            robot.keyRelease(key);
        }
        robot.delay(150);
    }

    private void click(int x, int y, int key) {
        press(x, y, InputEvent.BUTTON1_DOWN_MASK, key);
        release(x, y, InputEvent.BUTTON1_DOWN_MASK, key);
    }

    private void type(int key) {
        robot.keyPress(key);
        robot.delay(150);
        robot.keyRelease(key);
        robot.delay(150);
    }

    private static List<String> names(Node[] nodes) {
        List<String> names = new ArrayList<>();
        for (Node node : nodes) {
            names.add(node.getDisplayName());
        }
        return names;
    }

    private List<String> selected() {
        return names(NodeExplorer.instance().getExplorerManager().getSelectedNodes());
    }

    /**
     * The green pixels along the view's middle row and column.
     */
    private Point greenSize() {
        robot.delay(200);
        BufferedImage shot = robot.createScreenCapture(new java.awt.Rectangle(screen(0, 0), view.getSize()));
        Point size = new Point();
        for (int x = 0; x < shot.getWidth(); x++) {
            size.x += shot.getRGB(x, shot.getHeight() / 2) == Color.GREEN.getRGB() ? 1 : 0;
        }
        for (int y = 0; y < shot.getHeight(); y++) {
            size.y += shot.getRGB(shot.getWidth() / 2, y) == Color.GREEN.getRGB() ? 1 : 0;
        }
        return size;
    }

    @Test
    public void startSelectAndDelete() throws Exception {
        assertEquals(List.of("red.png", "green.png", "yellow.png"),
                names(NodeExplorer.instance().getExplorerManager().getRootContext().getChildren().getNodes()));
        // Camera z 5 and a 45 degree vertical field give a half-height of 5 tan 22.5 ≈ 2.07 units
        // over 240 pixels, about 116 pixels a unit, so the 1.25 spacing puts the centres 145
        // pixels apart around 320.
        assertEquals(Color.RED, pixel(175, 240));
        assertEquals(Color.GREEN, pixel(320, 240));
        assertEquals(Color.YELLOW, pixel(465, 240));

        click(320, 240, 0);
        assertEquals(List.of("green.png"), selected());
        assertEquals(Color.BLUE, pixel(262, 240));
        // The view's centre looks at world (0, 0), so the label shows both coordinates near zero.
        assertTrue(((JLabel) frame.getContentPane().getComponent(2)).getText().matches("x: -?0\\.0\\d  y: -?0\\.0\\d"));
        click(175, 240, 0);
        assertEquals(List.of("red.png"), selected());
        // Shift toggles: it adds yellow, then takes red back out.
        click(465, 240, KeyEvent.VK_SHIFT);
        click(175, 240, KeyEvent.VK_SHIFT);
        assertEquals(List.of("yellow.png"), selected());
        click(320, 420, 0);
        assertEquals(List.of(), selected());

        // A plain drag replaces the selection with what it covers; the second drag runs right to
        // left with shift held and adds yellow.
        press(20, 20, InputEvent.BUTTON1_DOWN_MASK, 0);
        release(330, 300, InputEvent.BUTTON1_DOWN_MASK, 0);
        assertEquals(List.of("red.png", "green.png"), selected());
        press(620, 20, InputEvent.BUTTON1_DOWN_MASK, KeyEvent.VK_SHIFT);
        release(450, 300, InputEvent.BUTTON1_DOWN_MASK, KeyEvent.VK_SHIFT);
        assertEquals(List.of("red.png", "green.png", "yellow.png"), selected());

        Point size = greenSize();
        // The projection keeps a fixed vertical angle and follows the view's aspect ratio, so
        // green is drawn square, and a wider window changes neither its width nor its height.
        assertEquals(size.x, size.y, 2);
        SwingUtilities.invokeAndWait(() -> frame.setSize(frame.getWidth() + 300, frame.getHeight()));
        robot.delay(500);
        assertEquals(size, greenSize());
        SwingUtilities.invokeAndWait(() -> frame.setSize(frame.getWidth() - 300, frame.getHeight()));

        // A click on a selected entity keeps the selection; one on empty space clears it.
        click(320, 240, 0);
        assertEquals(3, selected().size());
        click(320, 420, 0);
        click(320, 240, 0);
        type(KeyEvent.VK_DELETE);
        // Deleting the selected green leaves black at its centre and removes its node.
        assertEquals(Color.BLACK, pixel(320, 240));
        assertEquals(List.of("red.png", "yellow.png"),
                names(NodeExplorer.instance().getExplorerManager().getRootContext().getChildren().getNodes()));

        // A click elsewhere takes the focus away from the view, and with it the tools' keys.
        click(175, 240, 0);
        Point explorer = NodeExplorer.instance().getLocationOnScreen();
        robot.mouseMove(explorer.x + 100, explorer.y + 300);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(200);
        type(KeyEvent.VK_DELETE);
        assertEquals(Color.RED, pixel(175, 240));

        // Once the window is disposed, every entity's body, the deleted one included, is expected
        // to be inactive; frame is cleared so the teardown does not close it again.
        close();
        robot.delay(1000);
        assertFalse(frame.isDisplayable());
        frame = null;
        for (Entity entity : entities) {
            assertFalse(entity.getBody().isActive());
        }
    }

    @Test
    public void selectionFollowsTheEntitiesProperties() {
        // Red cannot be selected at all, green only on its own, and yellow not by a rectangle.
        entities.get(0).setSelectable(false);
        entities.get(1).setMultiSelectable(false);
        entities.get(2).setRectangleSelectable(false);
        click(175, 240, 0);
        assertEquals(List.of(), selected());
        click(320, 240, 0);
        // Yellow is not added to a selection holding green, nor green to one holding yellow.
        click(465, 240, KeyEvent.VK_SHIFT);
        assertEquals(List.of("green.png"), selected());
        click(465, 240, 0);
        click(320, 240, KeyEvent.VK_SHIFT);
        assertEquals(List.of("yellow.png"), selected());
        // A drag over the whole view catches only green, since red is unselectable and yellow
        // refuses rectangles.
        press(20, 20, InputEvent.BUTTON1_DOWN_MASK, 0);
        release(620, 460, InputEvent.BUTTON1_DOWN_MASK, 0);
        assertEquals(List.of("green.png"), selected());
        entities.get(1).setMultiSelectable(true);
        entities.get(0).setSelectable(true);
        entities.get(0).setMultiSelectable(false);
        // Red may now be selected but not together with others, so the drag that also catches
        // green leaves it out.
        press(20, 20, InputEvent.BUTTON1_DOWN_MASK, 0);
        release(620, 460, InputEvent.BUTTON1_DOWN_MASK, 0);
        assertEquals(List.of("green.png"), selected());
    }

    @Test
    public void rightDragPansAndWheelZooms() {
        click(320, 240, 0);
        assertEquals(Color.GREEN, pixel(300, 240));
        // The right button drags 100 pixels right in 20-pixel steps; the scene moves with the
        // pointer, so red comes under 300 and green under 470.
        press(320, 100, InputEvent.BUTTON3_DOWN_MASK, 0);
        for (int x = 340; x <= 420; x += 20) {
            robot.mouseMove(screen(x, 100).x, screen(x, 100).y);
            robot.delay(60);
        }
        release(420, 100, InputEvent.BUTTON3_DOWN_MASK, 0);
        assertEquals(Color.RED, pixel(300, 240));
        assertEquals(Color.GREEN, pixel(470, 240));
        click(470, 240, 0);
        int width = greenSize().x;
        // CameraMovementTool scales z by 1.1 per wheel notch, so three notches the way that lowers
        // z take it from 5 to about 3.76, and green is drawn wider.
        robot.mouseWheel(-3);
        assertTrue(greenSize().x > width);
    }
}
