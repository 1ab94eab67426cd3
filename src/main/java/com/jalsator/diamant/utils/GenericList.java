/*
 * Thin generic wrapper around an ArrayList; list() and setList hand over the backing list by
 * reference, so changes made outside show through here.
 */
package com.jalsator.diamant.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class just wraps the {@link List}.
 */
public class GenericList<T> {

    protected List<T> items = new ArrayList<>();

    public GenericList() {

    }

    public void add(T object) {
        items.add(object);
    }

    public T get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    /**
     * Shallow copy: a new list holding the same element references.
     */
    public GenericList<T> getCopy() {
        GenericList<T> copy = new GenericList<>();
        copy.items.addAll(items);
        return copy;
    }

    public List<T> list() {
        return items;
    }

    public void setList(List<T> list) {
        this.items = list;
    }

    public void clear() {
        this.items.clear();
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
