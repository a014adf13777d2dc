/*
 * Lets a SparseArray's values be walked with a for-each loop. The iterator visits values by index
 * from 0 upward, which SparseArray keeps in ascending key order, and it rejects remove().
 */
package com.ixvolia.custom;

import android.util.SparseArray;

import java.util.Iterator;

/**
 * A version of SparseArray whose values can be iterated over without using indexes.
 */
public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    public IterableSparseArray() {
        super();
    }

    public IterableSparseArray(int capacity) {
        super(capacity);
    }

    @Override
    public Iterator<E> iterator() {
        return new SparseArrayIterator<E>(this);
    }

    private final class SparseArrayIterator<T> implements Iterator<T> {
        private int mPosition = 0;
        private SparseArray<T> mSparseArray;

        private SparseArrayIterator(SparseArray<T> array) {
            mSparseArray = array;
        }

        @Override
        public boolean hasNext() {
            // Reads size() on each call, so the bound follows the array as it is at that moment.
            return mPosition < mSparseArray.size();
        }

        @Override
        public T next() {
            return mSparseArray.valueAt(mPosition++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
