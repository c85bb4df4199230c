package com.raldavex.moneywise.filter;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Which transactions a list, graph, budget or export takes. An empty id set means all; null dates
 * are unbounded.
 */
public class Filter implements Cloneable {

    /** Database id; 0 for a filter that is not stored */
    public int id;
    /** Name of a saved filter, null for one that is not saved by name */
    public String name;
    public boolean income = true;
    public boolean expenses = true;
    public boolean includeTransfers = true;
    public boolean pending = true;
    public boolean cleared = true;
    public Set<Integer> accounts = new HashSet<Integer>();
    public Set<Integer> categories = new HashSet<Integer>();
    public Set<Integer> tags = new HashSet<Integer>();
    public Date startDate;
    public Date endDate;
    public String textsearch = "";

    @Override
    public Filter clone() {
        try {
            Filter copy = (Filter) super.clone();
            copy.accounts = new HashSet<Integer>(accounts);
            copy.categories = new HashSet<Integer>(categories);
            copy.tags = new HashSet<Integer>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
