/*
 * Wraps one fixed string as a CharSequence and hands length, characters, slices, ordering, hashing
 * and text to it, so subclasses get value behaviour from their text alone.
 */
package oracle.dbtools.common.util;

import java.io.Serializable;

/**
 * A base class for value types that are text: a {@link CharSequence} over a fixed string, equal by that string.
 */
public class CharSequenceMixin implements CharSequence, Serializable, Comparable<CharSequenceMixin> {
    private static final long serialVersionUID = 1L;
    private final String text;

    public CharSequenceMixin(String text) {
        this.text = text;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public int compareTo(CharSequenceMixin other) {
        return text.compareTo(other.text);
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact same runtime class, so two different subclasses holding equal text
        // are not equal; the hash uses only the text, which stays consistent with this.
        return other != null && other.getClass() == getClass() && text.equals(((CharSequenceMixin) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
