package ca.fentatec.jdryad.utils;

import org.jbox2d.dynamics.Body;

public class PhysicsUtils {

	/**
	 * Check if a {@link Body} has been destroyed, i.e. it is no longer linked into its world's body list
	 */
	public static boolean isBodyDestroyed(Body body) {
		// A body is taken as destroyed when it is not the head of its world's body list and
		// neither neighbour links back to it.
		if (body != body.getWorld().getBodyList() &&
			(body.m_prev == null || body.m_prev.m_next != body) &&
			(body.m_next == null || body.m_next.m_prev != body))
			return true;
		else
			return false;
	}
	
}
