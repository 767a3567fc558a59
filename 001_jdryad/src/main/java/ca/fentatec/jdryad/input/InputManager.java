/*
 * Tracks every JInput controller, keeps a snapshot of each component's value from before the
 * latest poll, and answers queries about named actions by combining the components bound to them.
 * Code registers ControllerBinder objects. When a controller appears, or when its state changes
 * during update for binders that ask for it, each binder whose requirements it meets gets bind
 * called; the built-in mouse binder, for one, calls addInputBinding to map an owner, player index
 * and action name to an integer id and attach components. Queries such as isDown, isPressed and
 * getSummedValues look up that id's controller-to-component sets, read poll data and compare
 * against the snapshot for edges. update keeps the snapshot and current values one poll apart.
 */
package ca.fentatec.jdryad.input;

import ca.fentatec.jdryad.utils.ReflectionUtils;
import ca.fentatec.trielib.CompressedIntTrieMap;
import ca.fentatec.trielib.IntTrieMap;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.peer.MouseInfoPeer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector2f;

import net.java.games.input.AbstractComponent;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;

public class InputManager implements ControllerListener {
	/**
	 * Pairs a controller with one of its components; getFirstInput returns one to report which
	 * input is active.
	 */
	public static class Input {
		public Controller controller;
		public Component component;
		
		public Input(Controller controller, Component component){
			this.controller = controller;
			this.component = component;
		}
	}
	
	/**
	 * Holds the shared instance; the JVM initialises this nested class, and so builds the
	 * InputManager, only on the first getInstance call.
	 */
	private static class InstanceHolder {
		private static InputManager instance = new InputManager();
	}
	
	/**
	 * Action ids for the built-in mouse binder, -1 until a mouse-like controller is bound. Every
	 * mouse binds under the same owner, player index and name, so later mice get the same id back
	 * and these values do not change after the first.
	 */
	private int mouseX_ID = -1, mouseY_ID = -1, mouseWheel_ID = -1;
	
	private final LinkedList<Controller> controllers = new LinkedList<Controller>();
	/**
	 * For each added controller, each component's value as it stood before the most recent poll;
	 * edge checks compare against it.
	 */
	private final HashMap<Controller, HashMap<Component, Float> > prevControllerState = new HashMap<Controller, HashMap<Component, Float>>();
	/**
	 * Binders consulted only when a controller is added; insertion order is kept, so binders run
	 * in the order they were added.
	 */
	private final LinkedHashSet<ControllerBinder> controllerBinders = new LinkedHashSet<ControllerBinder>();
	/**
	 * Binders consulted on controller add and again after any update in which that controller's
	 * values changed.
	 */
	private final LinkedHashSet<ControllerBinder> inputChangeControllerBinders = new LinkedHashSet<ControllerBinder>();
	
	/**
	 * Action id to the controllers and components bound to it; queries read and combine every
	 * component in the inner sets.
	 */
	private final CompressedIntTrieMap<HashMap<Controller, HashSet<Component> > > bindings = new CompressedIntTrieMap<HashMap<Controller, HashSet<Component> > >();
	/**
	 * Owner, then player index, then action name to action id; an owner's inner maps are pruned
	 * when they empty.
	 */
	private final HashMap<ControllerBinder, CompressedIntTrieMap<HashMap<String, Integer> > > actionIdentifiers = new HashMap<ControllerBinder, CompressedIntTrieMap<HashMap<String, Integer> > >();
	/**
	 * Counts upward and is never decremented, so ids of deregistered actions are not reused.
	 */
	private int nextActionIdentifier = 0;
	
	private static Method getMouseInfoPeerMethod = null;
	private static Method setPollDataMethod = null;

	static {
		// The JInput plugin properties are set here, before any instance asks
		// ControllerEnvironment for its default environment in the constructor.
		String os = System.getProperty("os.name").toLowerCase();

		if(os.startsWith("windows")){
			System.setProperty("jinput.useDefaultPlugin", "false");
			System.setProperty("jinput.plugins", "net.java.games.input.DirectInputEnvironmentPlugin");
		} else if(os.startsWith("linux")){
			System.setProperty("jinput.plugins", "net.java.games.input.AWTEnvironmentPlugin");
		}
		
		// Both methods are looked up once, up the class hierarchy, and opened with setAccessible
		// so resetCurrentControllerStates and getCursorPosition can call them.
		try {
			setPollDataMethod = ReflectionUtils.getMethodInAncestry(AbstractComponent.class, "setPollData", new Class<?>[]{float.class});
			setPollDataMethod.setAccessible(true);
			getMouseInfoPeerMethod = ReflectionUtils.getMethodInAncestry(Toolkit.getDefaultToolkit().getClass(), "getMouseInfoPeer");
			getMouseInfoPeerMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The mouse binder is added while no controllers are known yet, so it binds nothing at that
	 * point; it reaches existing controllers through the controllerAdded replay below and later
	 * ones through the listener.
	 */
	public InputManager(){
		addControllerBinder(new ControllerBinder() {
			@Override
			public boolean checkRequirementsOnInputChange() {
				return false;
			}
			
			@Override
			public boolean meetsRequirements(Controller controller) {
				if(controller.getType() == Controller.Type.MOUSE || controller.getType() == Controller.Type.TRACKPAD || controller.getType() == Controller.Type.TRACKBALL){
					return true;
				}
				return false;
			}
			
			@Override
			public void bind(Controller controller){
				// Integer.MIN_VALUE is the player index for these mouse actions. If the controller
				// lacks the axis, addInputBinding returns the existing id, or -1 if the action was
				// never registered.
				mouseX_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseX", controller, Component.Identifier.Axis.X);
				mouseY_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseY", controller, Component.Identifier.Axis.Y);
				mouseWheel_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseWheel", controller, Component.Identifier.Axis.Z);
			}
		});
		ControllerEnvironment.getDefaultEnvironment().addControllerListener(this);
		
		// Feeds the controllers already present through the same path as a newly connected one,
		// building the snapshot and running both binder sets.
		for(Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers()){
			controllerAdded(new ControllerEvent(controller));
		}
	}
	
	public static InputManager getInstance(){
		return InstanceHolder.instance;
	}
	
	/**
	 * Each component's value is copied into the snapshot before poll, so afterwards the snapshot
	 * holds the prior frame and getPollData the new one; swapping the two steps would make every
	 * edge check see no change. Example: a button held from one update onward reads snapshot 0 and
	 * current 1 once (pressed), then 1 and 1 (held).
	 */
	public void update(){
		for(Controller controller : controllers){
			for(Component component : controller.getComponents()){
				prevControllerState.get(controller).put(component, new Float(component.getPollData()));
			}
			controller.poll();
			
			// Change detection is skipped when no input-change binders exist, since only they use
			// it.
			if(!inputChangeControllerBinders.isEmpty() && hasControllerStateChanged(controller)){
				updateControllerBinders(inputChangeControllerBinders, controller);
			}
		}
	}
	
	/**
	 * Forces every AbstractComponent's current value to 0 through the reflected setPollData;
	 * components of other types are left as they are. The next poll replaces these zeros.
	 */
	public void resetCurrentControllerStates(){
		for(Controller controller : controllers){
			for(Component component : controller.getComponents()){
				if(component instanceof AbstractComponent){
					try {
						setPollDataMethod.invoke(component, new Float(0));
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Zeroes the snapshot, so a component currently above 0 reads as pressed until update copies
	 * current values over it.
	 */
	public void resetPreviousControllerStates(){
		Float zero = new Float(0);
		for(HashMap<Component, Float> componentStateMap : prevControllerState.values()){
			for(Component component : componentStateMap.keySet()){
				componentStateMap.put(component, zero);
			}
		}
	}
	
	public void controllerAdded(ControllerEvent ce) {
		Controller controller = ce.getController();
		controllers.add(controller);
		prevControllerState.put(controller, new HashMap<Component, Float>());
		// The previous state starts at the current values, so edge checks made before the next
		// update find every component and see no change.
		for(Component component : controller.getComponents()){
			prevControllerState.get(controller).put(component, new Float(component.getPollData()));
		}
		
		updateControllerBinders(controllerBinders, controller);
		updateControllerBinders(inputChangeControllerBinders, controller);
	}

	/**
	 * Removes the controller from every action's bindings; actions left with no controllers are
	 * dropped, but their registered ids remain.
	 */
	public void controllerRemoved(ControllerEvent ce) {
		Controller controller = ce.getController();
		controllers.remove(controller);
		prevControllerState.remove(controller);

		clearBindings(controller);
	}
	
	/**
	 * Routes the binder by checkRequirementsOnInputChange, read once here. Adding one already
	 * present returns early without binding again; a new one is bound at once to every known
	 * controller that meets its requirements.
	 */
	public void addControllerBinder(ControllerBinder controllerBinder){
		if(controllerBinder.checkRequirementsOnInputChange()){
			if(inputChangeControllerBinders.contains(controllerBinder)){
				return;
			}
			inputChangeControllerBinders.add(controllerBinder);
		} else {
			if(controllerBinders.contains(controllerBinder)){
				return;
			}
			controllerBinders.add(controllerBinder);
		}
		
		for(Controller controller : controllers){
			if(controllerBinder.meetsRequirements(controller)){
				controllerBinder.bind(controller);
			}
		}
	}
	
	/**
	 * Only stops future bind calls; actions and bindings the binder already made stay until
	 * deregistered.
	 */
	public void removeControllerBinder(ControllerBinder controllerBinder){
		inputChangeControllerBinders.remove(controllerBinder);
		controllerBinders.remove(controllerBinder);
	}
	
	private void updateControllerBinders(Set<ControllerBinder> controllerBinders, Controller controller){
		for(ControllerBinder controllerBinder : controllerBinders){
			if(controllerBinder.meetsRequirements(controller)){
				controllerBinder.bind(controller);
			}
		}
	}
	
	/**
	 * Compares each component's current value with its snapshot; the controller must have gone
	 * through controllerAdded so that both lookups find an entry.
	 */
	public boolean hasControllerStateChanged(Controller controller){
		for(Component component : controller.getComponents()){
			if(!prevControllerState.get(controller).get(component).equals(component.getPollData())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans controllers in the order they were added, and each controller's components in order,
	 * returning the first whose absolute value exceeds its dead zone. Example: an axis at -0.6
	 * with dead zone 0.1 counts; one at 0.05 does not. Returns null when nothing is active.
	 */
	public Input getFirstInput(){
		for(Controller controller : controllers){
			for(Component component : controller.getComponents()){
				if(Math.abs(component.getPollData()) > component.getDeadZone()){
					return new Input(controller, component);
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds a rising edge on the given identifier: the current value is above 0 while the snapshot
	 * is 0 or below.
	 */
	public Controller getFirstControllerThatPressed(Component.Identifier inputIdentifier){
		Component component;
		for(Controller controller : controllers){
			component = controller.getComponent(inputIdentifier);
			if(component.getPollData() > 0 && !(prevControllerState.get(controller).get(component) > 0)){
				return controller;
			}
		}
		return null;
	}
	
	/*
	 * Bindings
	 */
	
	public void clearAllBindings(){
		bindings.clear();
	}
	
	public void clearBindings(int actionIdentifier){
		bindings.remove(actionIdentifier);
	}
	
	/**
	 * Removes the controller from every action's mapping through the values iterator and drops
	 * actions left with none.
	 */
	public void clearBindings(Controller controller){
		Iterator<HashMap<Controller, HashSet<Component> > > iterator = bindings.values().iterator();
		HashMap<Controller, HashSet<Component> > controllerMappings;
		while(iterator.hasNext()){
			controllerMappings = iterator.next();
			controllerMappings.remove(controller);
			if(controllerMappings.isEmpty()){
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns the existing id for this owner, player and name, or allocates the next one and
	 * creates the nested maps as needed.
	 */
	public int registerAction(ControllerBinder owner, int playerIndex, String actionName) {
		int actionIdentifier = getActionIdentifier(owner, playerIndex, actionName);
		if(actionIdentifier == -1){
			actionIdentifier = nextActionIdentifier++;
			// -1 doubles as the not-found result of getActionIdentifier, so it cannot be handed
			// out as an id.
			if (actionIdentifier == -1){
				throw new RuntimeException("InputManager has run out of unique ids!");
			}

			if(!actionIdentifiers.containsKey(owner)){
				actionIdentifiers.put(owner, new CompressedIntTrieMap<HashMap<String, Integer> >());
			}
			
			if(!actionIdentifiers.get(owner).containsKey(playerIndex)){
				actionIdentifiers.get(owner).put(playerIndex, new HashMap<String, Integer>());
			}
			
			actionIdentifiers.get(owner).get(playerIndex).put(actionName, actionIdentifier);
		}
		
		return actionIdentifier;
	}
	
	/**
	 * Removes one name, clears its bindings, then prunes the player map and the owner entry if
	 * they become empty. Unknown owners, players or names are ignored.
	 */
	public void deregisterAction(ControllerBinder owner, int playerIndex, String actionName){
		CompressedIntTrieMap<HashMap<String, Integer> > playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if(playerNumNameIdentifierBindings == null){
			return;
		}

		HashMap<String, Integer> nameIdentifierBindings = playerNumNameIdentifierBindings.get(playerIndex);
		if(nameIdentifierBindings == null){
			return;
		}

		Integer actionIdentifier = nameIdentifierBindings.remove(actionName);
		if(actionIdentifier != null){
			clearBindings(actionIdentifier.intValue());
		}
		
		if(nameIdentifierBindings.isEmpty()){
			playerNumNameIdentifierBindings.remove(playerIndex);
		}

		if(playerNumNameIdentifierBindings.isEmpty()){
			actionIdentifiers.remove(owner);
		}
	}
	
	public void deregisterActions(ControllerBinder owner){
		CompressedIntTrieMap<HashMap<String, Integer> > playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if(playerNumNameIdentifierBindings == null){
			return;
		}

		// Removal goes through both iterators so the maps can be emptied while being walked; each
		// id's bindings are cleared before its name is removed.
		Iterator<IntTrieMap.Entry<HashMap<String, Integer> > > playerNumNameIdentifierIterator = playerNumNameIdentifierBindings.entrySet().iterator();
		Iterator<Map.Entry<String, Integer> > nameIdentifierIterator;
		HashMap<String, Integer> nameIdentifierBindings;
		Integer actionIdentifier;
		while(playerNumNameIdentifierIterator.hasNext()){
			nameIdentifierBindings = playerNumNameIdentifierIterator.next().getValue();
			if(nameIdentifierBindings == null){
				return;
			}
			
			nameIdentifierIterator = nameIdentifierBindings.entrySet().iterator();
			while(nameIdentifierIterator.hasNext()){
				actionIdentifier = nameIdentifierIterator.next().getValue();
				if(actionIdentifier != null){
					clearBindings(actionIdentifier.intValue());
				}
				nameIdentifierIterator.remove();
			}
			
			playerNumNameIdentifierIterator.remove();
		}

		actionIdentifiers.remove(owner);
	}
	
	/**
	 * Returns the owner's live map, or null if it has no registered actions.
	 */
	public IntTrieMap<HashMap<String, Integer> > getActions(ControllerBinder owner){
		return actionIdentifiers.get(owner);
	}
	
	/**
	 * Returns -1 when any level of the lookup misses.
	 */
	public int getActionIdentifier(ControllerBinder owner, int playerIndex, String actionName) {
		CompressedIntTrieMap<HashMap<String, Integer> > playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if(playerNumNameIdentifierBindings == null){
			return -1;
		}

		HashMap<String, Integer> nameIdentifierBindings = playerNumNameIdentifierBindings.get(playerIndex);
		if(nameIdentifierBindings == null){
			return -1;
		}

		Integer identifier = nameIdentifierBindings.get(actionName);
		if(identifier == null){
			return -1;
		}
		
		return identifier;
	}
	
	/**
	 * If the controller lacks the component, nothing is registered or bound and the existing id,
	 * or -1, is returned. Otherwise the action is registered if needed and the component is added
	 * to its set for this controller; binding the same component twice leaves one entry.
	 */
	public int addInputBinding(ControllerBinder owner, int playerIndex, String actionName, Controller controller, Component.Identifier inputIdentifier){
		Component component = controller.getComponent(inputIdentifier);
		if(component == null){
			return getActionIdentifier(owner, playerIndex, actionName);
		}
		
		int actionIdentifier = registerAction(owner, playerIndex, actionName);

		if(!bindings.containsKey(actionIdentifier)){
			bindings.put(actionIdentifier, new HashMap<Controller, HashSet<Component> >());
		}
		
		if(!bindings.get(actionIdentifier).containsKey(controller)){
			bindings.get(actionIdentifier).put(controller, new HashSet<Component>());
		}
		
		bindings.get(actionIdentifier).get(controller).add(component);
		
		return actionIdentifier;
	}
	
	/**
	 * Pruning the component set, then the controller map, keeps empty entries out of bindings, so
	 * containsKey reflects whether anything is bound.
	 */
	public void removeInputBinding(int actionIdentifier, Controller controller, Component.Identifier inputIdentifier){
		if(!bindings.containsKey(actionIdentifier)){
			return;
		}
		
		if(!bindings.get(actionIdentifier).containsKey(controller)){
			return;
		}

		bindings.get(actionIdentifier).get(controller).remove(controller.getComponent(inputIdentifier));
		
		if(bindings.get(actionIdentifier).get(controller).isEmpty()){
			bindings.get(actionIdentifier).remove(controller);
		}
		
		if(bindings.get(actionIdentifier).isEmpty()){
			bindings.remove(actionIdentifier);
		}
	}
	
	/**
	 * Starts at (0,0); if the reflective call throws one of the caught exceptions, the trace is
	 * printed and (0,0) is returned.
	 */
	public Vector2f getCursorPosition(){

		Point cursorPos = new Point(0, 0);
		try {
			// The toolkit's mouse info peer is not public, so it is reached through reflection
			((MouseInfoPeer)getMouseInfoPeerMethod.invoke(Toolkit.getDefaultToolkit())).fillPointWithCoords(cursorPos);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return new Vector2f(cursorPos.x, cursorPos.y);
	}
	
	/**
	 * Sums across every bound mouse-like controller. Before any is bound the ids are -1, which is
	 * never registered, so both parts are 0.
	 */
	public Vector2f getMouseVelocity(){
		return new Vector2f(getSummedValues(mouseX_ID), getSummedValues(mouseY_ID));
	}
	
	public float getMouseScrollVelocity(){
		return getSummedValues(mouseWheel_ID);
	}
	
	/**
	 * Adds the current value of every component bound to the action across all controllers; 0 when
	 * nothing is bound. Example: two mice with X at 3 and -1 give 2.
	 */
	public float getSummedValues(int actionIdentifier){
		float summedValue = 0f;

		if(bindings.containsKey(actionIdentifier)){

			Controller controller;
			Component component;
			Iterator<Controller> controllerIterator = bindings.get(actionIdentifier).keySet().iterator();
			Iterator<Component> componentIterator;
			while(controllerIterator.hasNext()){
				controller = controllerIterator.next();
				
				componentIterator = bindings.get(actionIdentifier).get(controller).iterator();
				while(componentIterator.hasNext()){
					component = componentIterator.next();
					
					summedValue += component.getPollData();
				}
			}
			
			return summedValue;
		}
		
		return summedValue;
	}
	
	/**
	 * True if any bound component is above 0; an axis at -1 does not count as down.
	 */
	public boolean isDown(int actionIdentifier){
		boolean areAnyDown = false;

		if(bindings.containsKey(actionIdentifier)){

			Controller controller;
			Component component;
			Iterator<Controller> controllerIterator = bindings.get(actionIdentifier).keySet().iterator();
			Iterator<Component> componentIterator;
			while(controllerIterator.hasNext()){
				controller = controllerIterator.next();
				
				componentIterator = bindings.get(actionIdentifier).get(controller).iterator();
				while(componentIterator.hasNext()){
					component = componentIterator.next();
					
					areAnyDown = areAnyDown || (component.getPollData() > 0);
				}
			}
			
			return areAnyDown;
		}
		
		return areAnyDown;
	}
	
	/**
	 * Rising edge on any bound component: above 0 now and not above 0 in the snapshot. The
	 * expression groups as a || (b && c). Example: snapshot 0 and current 1 give true; 1 and 1
	 * give false.
	 */
	public boolean isPressed(int actionIdentifier){
		boolean areAnyPressed = false;

		if(bindings.containsKey(actionIdentifier)){
			
			Controller controller;
			Component component;
			Iterator<Controller> controllerIterator = bindings.get(actionIdentifier).keySet().iterator();
			Iterator<Component> componentIterator;
			while(controllerIterator.hasNext()){
				controller = controllerIterator.next();

				componentIterator = bindings.get(actionIdentifier).get(controller).iterator();
				while(componentIterator.hasNext()){
					component = componentIterator.next();
					
					areAnyPressed = areAnyPressed || (component.getPollData() > 0) && !(prevControllerState.get(controller).get(component) > 0);
				}
			}
			
			return areAnyPressed;
		}
		
		return areAnyPressed;
	}
	
	/**
	 * Falling edge on any bound component: not above 0 now while the snapshot is above 0. Example:
	 * snapshot 1 and current 0 give true.
	 */
	public boolean isReleased(int actionIdentifier){
		boolean areAnyReleased = false;

		if(bindings.containsKey(actionIdentifier)){
			
			Controller controller;
			Component component;
			Iterator<Controller> controllerIterator = bindings.get(actionIdentifier).keySet().iterator();
			Iterator<Component> componentIterator;
			while(controllerIterator.hasNext()){
				controller = controllerIterator.next();
				
				componentIterator = bindings.get(actionIdentifier).get(controller).iterator();
				while(componentIterator.hasNext()){
					component = componentIterator.next();
					
					areAnyReleased = areAnyReleased || !(component.getPollData() > 0) && (prevControllerState.get(controller).get(component) > 0);
				}
			}
			
			return areAnyReleased;
		}
		
		return areAnyReleased;
	}
}
