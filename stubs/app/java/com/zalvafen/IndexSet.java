// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** A sorted set of UIDs. */
public class IndexSet {
    final TreeSet<Long> indexes = new TreeSet<>();

    public static IndexSet indexSet() {
        return new IndexSet();
    }

    public static IndexSet indexSetWithIndex(long index) {
        IndexSet set = new IndexSet();
        set.addIndex(index);
        return set;
    }

    public void addIndex(long index) {
        indexes.add(index);
    }

    public void addIndexSet(IndexSet other) {
        if (other != null) indexes.addAll(other.indexes);
    }

    public int count() {
        return indexes.size();
    }

    /** Ascending runs of consecutive UIDs. */
    public List<Range> allRanges() {
        List<Range> ranges = new ArrayList<>();
        long first = -1;
        long last = -1;
        for (long index : indexes) {
            if (first >= 0 && index == last + 1) {
                last = index;
                continue;
            }
            if (first >= 0) ranges.add(new Range(first, last - first));
            first = last = index;
        }
        if (first >= 0) ranges.add(new Range(first, last - first));
        return ranges;
    }

    long[] toArray() {
        return indexes.stream().mapToLong(Long::longValue).toArray();
    }
}
