package ca.fentatec.jdryad.resource;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Releases what an object leaves behind once the object has been garbage-collected. A disposer
 * must not refer to its disposee, or the disposee is never collected.
 */
public abstract class Disposer<T> extends PhantomReference<T>
{
	/**
	 * The collector queues each disposer here once its disposee is collected.
	 */
	private static final ReferenceQueue<Object> collected = new ReferenceQueue<>();
	
	/**
	 * Keeps registered disposers reachable until they have run.
	 */
	private static final Set<Disposer<?>> registered = Collections.synchronizedSet(new HashSet<Disposer<?>>());
	
	public Disposer(T disposee)
	{
		// A PhantomReference's get always returns null, so a disposer cannot reach its disposee.
		super(disposee, collected);
	}
	
	public abstract void dispose();
	
	public static void registerDisposer(Disposer<?> disposer)
	{
		registered.add(disposer);
	}
	
	/**
	 * Runs the disposers of every registered disposee collected so far, on the calling thread.
	 */
	public static void disposeCollected()
	{
		Reference<?> reference;
		while((reference = collected.poll()) != null)
		{
			// Removal makes each disposer run at most once; unregistered ones are skipped.
			if(registered.remove(reference))
				((Disposer<?>)reference).dispose();
		}
	}
}
