package com.dalveria.PureChat.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Group a collection (children) and assign a label to it, so it can be displayed as a group in a
 * RecyclerView.
 */
public class Group<T> {
    public String label;
    public final List<T> children = new ArrayList<>();

    public Group(String label) {
        this.label = label;
    }

    public void setData(Collection<T> data) {
        children.clear();
        children.addAll(data);
    }

    /**
     * Replaces the children, then pads the list if it ended up empty.
     */
    public void setDataEnsureNotEmpty(Collection<T> data) {
        setData(data);
        ensureNotEmpty();
    }

    /**
     * Adds a single null placeholder so an empty group still produces a row. Consumers must handle
     * null children.
     */
    public void ensureNotEmpty() {
        if (children.isEmpty()) {
            children.add(null);
        }
    }
}
