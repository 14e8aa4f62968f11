/*
 * Stand-in for the J2ME-compatibility type j2me.util.Collection (not available): own thin
 * replacement over java.util.Collection.
 */
package j2me.util;

public interface Collection extends java.util.Collection<Object> {
}
