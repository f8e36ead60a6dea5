/*
 * Keeps one shared empty list, exposed as a raw Iterable constant.
 */
package unnamed;

import java.util.Collections;

public final class EmptyIterable {

    public static final Iterable INSTANCE = Collections.emptyList();

    private EmptyIterable() {
    }
}
