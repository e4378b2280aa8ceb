/*
 * Private HashMap keyed by arbitrary objects and sized at 64, plus an AtomicReference slot; both
 * start empty.
 */
package app.serialization;

import com.fasterxml.jackson.databind.JsonSerializer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds cached {@code JsonSerializer} instances.
 */
public final class TypeCache
{
    private final HashMap<Object,JsonSerializer<Object>> cache = new HashMap<Object,JsonSerializer<Object>>(64);

    private final AtomicReference<Object> lastValue = new AtomicReference<Object>();

}
