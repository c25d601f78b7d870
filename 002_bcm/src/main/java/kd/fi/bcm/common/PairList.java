/*
 * Wraps an ArrayList of Pair that keeps insertion order and keeps duplicates and pairs holding
 * nulls. Pairs are added one at a time, from values or in bulk, and read by index, by iteration or
 * through the backing list itself.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of pairs.
 */
public class PairList<A, B> implements Iterable<Pair<A, B>>, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Pair<A, B>> pairs = new ArrayList<>();

    /**
     * Creates a list holding the single pair (p1, p2).
     */
    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        PairList<A, B> list = new PairList<>();
        list.addPair(p1, p2);
        return list;
    }

    public void add(Pair<A, B> pair) {
        pairs.add(pair);
    }

    public void addPair(A p1, B p2) {
        pairs.add(Pair.onePair(p1, p2));
    }

    public void addAll(Collection<Pair<A, B>> others) {
        pairs.addAll(others);
    }

    /**
     * The backing list, not a copy.
     */
    public List<Pair<A, B>> toList() {
        return pairs;
    }

    public Pair<A, B> getPair(int index) {
        return pairs.get(index);
    }

    public void clear() {
        pairs.clear();
    }

    public int size() {
        return pairs.size();
    }

    public boolean contains(Pair<A, B> pair) {
        // Matching uses Pair.equals, so a new pair with equal values is found.
        return pairs.contains(pair);
    }

    @Override
    public Iterator<Pair<A, B>> iterator() {
        // This is the ArrayList's own iterator, so removing through it changes this list.
        return pairs.iterator();
    }
}
