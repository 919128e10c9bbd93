/*
 * Orders Choice objects by label using String.compareTo, which is case-sensitive and
 * lexicographic.
 */
package com.dalverex.nebesht.model;

import java.util.Comparator;

/**
 * Compares {@link Choice} labels
 */
public class ChoiceNameComparator implements Comparator<Choice> {

    @Override
    public int compare(Choice o1, Choice o2) {
        return o1.getLabel()
                .compareTo( o2.getLabel() );
    }

}
