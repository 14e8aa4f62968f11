/*
 * Stand-in for the J2ME-compatibility type j2me.util.List (not available): own thin replacement
 * over java.util.List.
 */
package j2me.util;

public interface List extends Collection, java.util.List<Object> {
}
