/*
 * Stand-in for the maker's trie library, which can't be had: an insertion-ordered set, handing on
 * to java.util.LinkedHashSet.
 */
package ca.fentatec.trielib;

import java.util.LinkedHashSet;

public class LinkedTrieHashSet<E> extends LinkedHashSet<E>
{
}
