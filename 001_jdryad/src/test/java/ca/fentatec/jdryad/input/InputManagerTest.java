/*
 * Drives InputManager with a visible JFrame and a Robot whose real key, mouse and wheel events
 * reach JInput's AWT keyboard and mouse controllers. The binder accepts both controllers, records
 * them, and binds "jump" under 1 to space and the left button, and "fire" under 2 to the left
 * button. step waits for the event queue to drain and pauses before update polls, so assertions
 * see the robot's events. The window and robot are static and shared by all the tests in the
 * class.
 */
package ca.fentatec.jdryad.input;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real JInput AWT controllers with real AWT events on a window of the test.
 */
public class InputManagerTest {

	private static JFrame frame;
	private static Robot robot;

	private final InputManager inputManager = new InputManager();
	private Controller keyboard, mouse;

	private final ControllerBinder binder = new ControllerBinder() {
		@Override
		public boolean checkRequirementsOnInputChange() {
			// With false, controllers are offered to the binder only when it is added.
			return false;
		}

		@Override
		public boolean meetsRequirements(Controller controller) {
			return controller.getType() == Controller.Type.KEYBOARD || controller.getType() == Controller.Type.MOUSE;
		}

		@Override
		public void bind(Controller controller) {
			if (controller.getType() == Controller.Type.KEYBOARD) {
				keyboard = controller;
				inputManager.addInputBinding(this, 1, "jump", controller, Component.Identifier.Key.SPACE);
			} else {
				mouse = controller;
				// Binding the same binder, number and name on two controllers makes a single
				// action fed by both, as the summed value of 2 below shows.
				inputManager.addInputBinding(this, 1, "jump", controller, Component.Identifier.Button.LEFT);
				inputManager.addInputBinding(this, 2, "fire", controller, Component.Identifier.Button.LEFT);
			}
		}
	};

	@BeforeClass
	public static void showWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("input");
			frame.setBounds(50, 50, 300, 300);
			frame.setVisible(true);
		});
		robot = new Robot();
		// A 30 ms pause follows every robot event.
		robot.setAutoDelay(30);
		robot.waitForIdle();
		// The pointer starts at screen (200, 200), inside the frame's bounds of (50, 50) to (350,
		// 350), with one click there before any test runs.
		robot.mouseMove(200, 200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	@AfterClass
	public static void closeWindow() {
		frame.dispose();
	}

	private void step() {
		robot.waitForIdle();
		// The extra 100 ms gives the AWT controllers time to record the events before update reads
		// them.
		robot.delay(100);
		inputManager.update();
	}

	@Test
	public void bindersBindTheKeyboardAndMouseAndActionsFollowTheEvents() {
		inputManager.addControllerBinder(binder);
		assertNotNull(keyboard);
		assertNotNull(mouse);
		int jump = inputManager.getActionIdentifier(binder, 1, "jump");
		int fire = inputManager.getActionIdentifier(binder, 2, "fire");
		assertNotEquals(-1, jump);
		assertNotEquals(jump, fire);
		// An unknown number or name gives -1.
		assertEquals(-1, inputManager.getActionIdentifier(binder, 2, "jump"));
		assertEquals(-1, inputManager.getActionIdentifier(binder, 1, "duck"));
		// Edge checks before the first update of a new manager see no change.
		assertFalse(inputManager.isReleased(jump));
		assertFalse(inputManager.isPressed(jump));
		// This first poll sets a baseline, so the press below shows up as an edge.
		step();

		robot.keyPress(KeyEvent.VK_SPACE);
		step();
		assertTrue(inputManager.isDown(jump));
		assertTrue(inputManager.isPressed(jump));
		assertFalse(inputManager.isDown(fire));
		// Only space is down, so the sum is 1; with the mouse button also down it becomes 2.
		assertEquals(1f, inputManager.getSummedValues(jump), 0f);
		step();
		assertTrue(inputManager.isDown(jump));
		// A held input counts as pressed only on the update where it went down.
		assertFalse(inputManager.isPressed(jump));

		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		step();
		assertEquals(2f, inputManager.getSummedValues(jump), 0f);
		assertTrue(inputManager.isPressed(fire));
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.keyRelease(KeyEvent.VK_SPACE);
		step();
		// Both inputs are released in the same step, so jump becomes released.
		assertTrue(inputManager.isReleased(jump));
		assertFalse(inputManager.isDown(jump));

		inputManager.deregisterActions(binder);
		assertNull(inputManager.getActions(binder));
		assertEquals(-1, inputManager.getActionIdentifier(binder, 1, "jump"));
		// After deregistering, the action's summed value is 0.
		assertEquals(0f, inputManager.getSummedValues(fire), 0f);
	}

	/**
	 * JInput 2.0.7's AWT mouse reports in its x and y axes the pointer's position on the window
	 * under it, and in z the wheel's turn since the last poll.
	 */
	@Test
	public void mouseVelocityScrollAndCursor() {
		robot.mouseMove(170, 140);
		step();
		// The frame's corner is at (50, 50), so screen (170, 140) is (120, 90) on the window; the
		// test expects the velocity to be exactly those axis values.
		assertEquals(120f, inputManager.getMouseVelocity().x, 0f);
		assertEquals(90f, inputManager.getMouseVelocity().y, 0f);
		assertEquals(0f, inputManager.getMouseScrollVelocity(), 0f);
		robot.mouseWheel(2);
		step();
		// Two wheel notches give a scroll velocity of 2, and the cursor position is in screen
		// pixels.
		assertEquals(2f, inputManager.getMouseScrollVelocity(), 0f);
		assertEquals(170f, inputManager.getCursorPosition().x, 0f);
		assertEquals(140f, inputManager.getCursorPosition().y, 0f);
	}

	@Test
	public void firstInputRemovedControllersAndResets() {
		inputManager.addControllerBinder(binder);
		int jump = inputManager.getActionIdentifier(binder, 1, "jump");
		robot.mouseMove(200, 200);
		step();
		// Moving the mouse makes it the first input, and the space press that follows makes the
		// keyboard the first input.
		assertSame(mouse, inputManager.getFirstInput().controller);
		robot.keyPress(KeyEvent.VK_SPACE);
		step();
		InputManager.Input input = inputManager.getFirstInput();
		assertSame(keyboard, input.controller);
		assertEquals(Component.Identifier.Key.SPACE, input.component.getIdentifier());
		assertSame(keyboard, inputManager.getFirstControllerThatPressed(Component.Identifier.Key.SPACE));
		step();
		assertTrue(inputManager.isDown(jump));
		assertFalse(inputManager.isPressed(jump));

		// Resetting the previous states makes held space count as pressed again, and resetting the
		// current states makes it not down.
		inputManager.resetPreviousControllerStates();
		assertTrue(inputManager.isPressed(jump));
		inputManager.resetCurrentControllerStates();
		assertFalse(inputManager.isDown(jump));

		// With both controllers removed, jump stays up and its identifier is unchanged; space is
		// released so that later tests do not start with it held.
		inputManager.controllerRemoved(new ControllerEvent(mouse));
		inputManager.controllerRemoved(new ControllerEvent(keyboard));
		assertFalse(inputManager.isDown(jump));
		robot.keyRelease(KeyEvent.VK_SPACE);
		assertEquals(jump, inputManager.getActionIdentifier(binder, 1, "jump"));
	}
}
