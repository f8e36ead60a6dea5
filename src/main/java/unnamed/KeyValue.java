package unnamed;

import java.util.AbstractMap;

/**
 * One key and its value, as handed to Maps.mapOf.
 */
public final class KeyValue extends AbstractMap.SimpleImmutableEntry<Object, Object> {

    public KeyValue(Object key, Object value) {
        super(key, value);
    }
}
