/*
 * Records additions and removals against a starting collection without changing that collection.
 * Mutators only record into added and removed and set modified. Each reader first runs calculate,
 * which lets an add cancel a remove of the same item and drops additions already in the original.
 * aggregate then returns original minus removed plus added.
 */
package com.pelreren.jss.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class Delta<T> {
    private final Collection<T> original;
    private final Collection<T> added = new HashSet<T>();
    private final Collection<T> removed = new HashSet<T>();
    private boolean modified = false;

    public Delta(Collection<T> original) {
        // A read-only view, not a copy, so later changes to the caller's collection show through.
        this.original = Collections.unmodifiableCollection(original);
    }

    public void add(T t) {
        modified = true;
        added.add(t);
    }

    public void addAll(Collection<T> t) {
        modified = true;
        added.addAll(t);
    }

    public void remove(T t) {
        modified = true;
        removed.add(t);
    }

    public void removeAll(Collection<T> t) {
        modified = true;
        removed.addAll(t);
    }

    public void removeOriginals() {
        removeAll(original);
    }

    /**
     * After this call aggregate equals t as a set. For example, original {a,b} with replace({b,c})
     * records added {c} and removed {a}.
     */
    public void replace(Collection<T> t) {
        // revert all additions and modifications
        revert();

        // determine if we need to add/remove
        Collection<T> add = new HashSet<T>(t);
        add.removeAll(original);
        Collection<T> remove = new HashSet<T>(original);
        remove.removeAll(t);

        // recommit changes
        addAll(add);
        removeAll(remove);
        modified = true;
    }

    /**
     * Returns the live internal set, not a copy.
     */
    public Collection<T> getAdded() {
        calculate();
        return added;
    }

    public Collection<T> getRemoved() {
        calculate();
        return removed;
    }

    public Collection<T> aggregate() {
        calculate();
        Collection<T> result = new HashSet<T>(original);
        result.removeAll(getRemoved());
        result.addAll(getAdded());
        return result;
    }

    public void revert() {
        added.clear();
        removed.clear();
        modified = true;
    }

    public boolean isChanged() {
        calculate();
        return added.size() > 0 || removed.size() > 0;
    }

    /**
     * Example: original {a,b}; add b, add c, remove a, remove c. Removed {a,c} minus added {b,c}
     * leaves {a}, added minus original leaves {c}, and aggregate gives {b,c}. A removed item that
     * was never in the original stays in removed, so it still makes isChanged true but has no
     * effect on aggregate.
     */
    private void calculate() {
        if (!modified) return;

        removed.removeAll(added);
        added.removeAll(original);
        modified = false;
    }

}
