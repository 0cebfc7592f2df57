/*
 * Holds a fixed key and value as a map entry. Both fields are final and set once by the
 * constructor, and setValue always throws UnsupportedOperationException.
 */
package v2;

import java.io.Serializable;

public final class ImmutableEntry<K extends Object, V extends Object>
    extends MapEntry<K, V> implements Serializable {

    public final K key;
    public final V value;

    public ImmutableEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final K getKey() {
        return key;
    }

    @Override
    public final V getValue() {
        return value;
    }

    @Override
    public final V setValue(V newValue) {
        throw new UnsupportedOperationException();
    }
}
