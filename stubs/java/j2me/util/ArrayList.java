/*
 * Stand-in for the J2ME-compatibility type j2me.util.ArrayList (not available): own thin
 * replacement, a java.util.ArrayList of Objects.
 */
package j2me.util;

public class ArrayList extends java.util.ArrayList<Object> implements List {
    private static final long serialVersionUID = 1L;
}
