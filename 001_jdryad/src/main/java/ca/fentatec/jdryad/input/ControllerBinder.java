package ca.fentatec.jdryad.input;

import net.java.games.input.Controller;

/**
 * Binds the inputs of the controllers it accepts to actions of the InputManager.
 */
public interface ControllerBinder {
	
	/**
	 * True to have controllers offered again whenever their input changes, not only when they are
	 * added.
	 */
	public boolean checkRequirementsOnInputChange();
	
	/**
	 * Decides, for each controller offered, whether bind is called for it.
	 */
	public boolean meetsRequirements(Controller controller);
	
	public void bind(Controller controller);
	
}
