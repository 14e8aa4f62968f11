/*
 * Stand-in for the J2ME-compatibility type j2me.util.HashMap (not available): own thin
 * replacement, a java.util.HashMap of Objects whose values() is a j2me.util.Collection.
 */
package j2me.util;

import java.util.AbstractCollection;
import java.util.Iterator;

public class HashMap extends java.util.HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    /** A live view of the values, as java.util.HashMap.values() is. */
    @Override
    public Collection values() {
        return new Values(super.values());
    }

    private static final class Values extends AbstractCollection<Object> implements Collection {
        private final java.util.Collection<Object> values;

        Values(java.util.Collection<Object> values) {
            this.values = values;
        }

        @Override
        public Iterator<Object> iterator() {
            return values.iterator();
        }

        @Override
        public int size() {
            return values.size();
        }
    }
}
