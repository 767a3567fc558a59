/*
 * Stand-in for the maker's trie library, which can't be had: the int-keyed map type, with the
 * members JDryad calls.
 */
package ca.fentatec.trielib;

import java.util.Collection;
import java.util.Set;

public interface IntTrieMap<V>
{
	public interface Entry<V>
	{
		public int getKey();
		
		public V getValue();
	}
	
	public V get(int key);
	
	public V put(int key, V value);
	
	public boolean containsKey(int key);
	
	public V remove(int key);
	
	public boolean isEmpty();
	
	public void clear();
	
	/**
	 * A view of the values; removing through its iterator removes the entry from the map.
	 */
	public Collection<V> values();
	
	/**
	 * A view of the entries; removing through its iterator removes the entry from the map.
	 */
	public Set<Entry<V>> entrySet();
}
