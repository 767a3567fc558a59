package ca.fentatec.jdryad.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {

	/**
	 * Find a method that exists in ancestor classes
	 * @throws NoSuchMethodException if no class in the ancestry declares the method
	 * @throws SecurityException
	 */
	public static Method getMethodInAncestry(Class<?> c, String name, Class<?> ...parameterTypes) throws NoSuchMethodException, SecurityException {
		// A null class gives null rather than an exception.
		if (c == null)
			return null;
		Class<?> searchClass = c;
		Method m = null;
		while (m == null) {
			try {
				// getDeclaredMethod also finds non-public methods, but only ones declared on this
				// exact class, so the loop climbs superclasses; interfaces are not searched.
				m = searchClass.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				searchClass = searchClass.getSuperclass();
				if (searchClass == null) {
					// Rethrows the exception from the topmost class once the ancestry runs out.
					throw e;
				}
			}
		}
		return m;
	}
	
}
