package ca.fentatec.jdryad.utils;

import javax.vecmath.Vector3f;

public class MathUtils {

	/**
	 * The point where a ray meets the plane at the given z.
	 */
	public static Vector3f rayPointAtZ(Vector3f origin, Vector3f direction, float z) {
		Vector3f point = new Vector3f(direction);
		// Origin z 3, direction z -1 and plane z 0 scale the direction by 3.
		point.scale((z - origin.z) / direction.z);
		point.add(origin);
		return point;
	}
	
}
