package com.ixvolia.google.android.collect;

import java.util.ArrayList;

/**
 * Factory for lists whose element type is inferred from the assignment.
 */
public class Lists {

    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
