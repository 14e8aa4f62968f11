/*
 * Stand-in for the J2ME-compatibility type j2me.lang.Comparable (not available): own thin
 * replacement, the untyped comparison Utilities' sorting uses.
 */
package j2me.lang;

public interface Comparable {
    /** Negative, zero or positive as this is less than, equal to or greater than o. */
    int compareTo(Object o);
}
