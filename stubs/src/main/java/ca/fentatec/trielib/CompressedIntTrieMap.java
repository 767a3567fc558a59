/*
 * Stand-in for the maker's trie library, which can't be had: an int-keyed map, handing on to
 * java.util.HashMap.
 */
package ca.fentatec.trielib;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CompressedIntTrieMap<V> implements IntTrieMap<V>
{
	private final HashMap<Integer, V> map = new HashMap<>();
	
	@Override
	public V get(int key)
	{
		return map.get(key);
	}
	
	@Override
	public V put(int key, V value)
	{
		return map.put(key, value);
	}
	
	@Override
	public boolean containsKey(int key)
	{
		return map.containsKey(key);
	}
	
	@Override
	public V remove(int key)
	{
		return map.remove(key);
	}
	
	@Override
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
	
	@Override
	public void clear()
	{
		map.clear();
	}
	
	@Override
	public Collection<V> values()
	{
		return map.values();
	}
	
	@Override
	public Set<IntTrieMap.Entry<V>> entrySet()
	{
		return new AbstractSet<IntTrieMap.Entry<V>>()
		{
			@Override
			public Iterator<IntTrieMap.Entry<V>> iterator()
			{
				final Iterator<Map.Entry<Integer, V>> iterator = map.entrySet().iterator();
				return new Iterator<IntTrieMap.Entry<V>>()
				{
					@Override
					public boolean hasNext()
					{
						return iterator.hasNext();
					}
					
					@Override
					public IntTrieMap.Entry<V> next()
					{
						final Map.Entry<Integer, V> entry = iterator.next();
						return new IntTrieMap.Entry<V>()
						{
							@Override
							public int getKey()
							{
								return entry.getKey();
							}
							
							@Override
							public V getValue()
							{
								return entry.getValue();
							}
						};
					}
					
					@Override
					public void remove()
					{
						iterator.remove();
					}
				};
			}
			
			@Override
			public int size()
			{
				return map.size();
			}
		};
	}
}
