package app.serialization;

import fb.l_2;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds cached {@code l_2} instances.
 */
public final class TypeCache
{
    /**
     * Plain unsynchronized HashMap, sized 64 up front to put off early rehashing.
     */
    private final HashMap<Object,l_2<Object>> cache = new HashMap<Object,l_2<Object>>(64);

    private final AtomicReference<Object> lastValue = new AtomicReference<Object>();

}
