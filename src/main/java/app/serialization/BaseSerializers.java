package app.serialization;

import hb.j_2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rb.h_2;
import rb.i_2;
import rb.l_2;
import rb.o_2;
import rb.p_2;
import rb.r_2;

/**
 * Static registry of standard deserializers keyed by class name, filled once when the class loads.
 */
public abstract class BaseSerializers extends f_2 implements Serializable {
    /**
     * Mapping from class names to shared standard deserializer instances.
     */
    final protected static HashMap<String, fb.l_2<?>> deserializers;

    /**
     * Mapping from class names to deserializer classes.
     */
    final protected static HashMap<String, Class<? extends fb.l_2<?>>> deserializerClasses;

    /**
     * Configuration; a default one is created when none is given.
     */
    final protected j_2 config;

    static {
        deserializerClasses = new HashMap<String, Class<? extends fb.l_2<?>>>();
        deserializers = new HashMap<String, fb.l_2<?>>();

        // Primitives, String
        deserializers.put(String.class.getName(), new o_2());
        // The same p_2.H0 instance is registered for all four names.
        final p_2 str = p_2.H0;
        deserializers.put(StringBuffer.class.getName(), str);
        deserializers.put(StringBuilder.class.getName(), str);
        deserializers.put(Character.class.getName(), str);
        deserializers.put(Character.TYPE.getName(), str);
        i_2.a(deserializers);

        // And then other one-offs
        deserializers.put(Boolean.TYPE.getName(), new rb.a_2(true));
        deserializers.put(Boolean.class.getName(), new rb.a_2(false));

        deserializers.put(BigInteger.class.getName(), new h_2(BigInteger.class));
        deserializers.put(BigDecimal.class.getName(), new h_2(BigDecimal.class));

        // Calendar/Date types:
        deserializers.put(Calendar.class.getName(), rb.b_2.K0);
        deserializers.put(Date.class.getName(), rb.d_2.K0);

        // Entries from l_2.a() are either instances, stored in deserializers, or classes, stored
        // in deserializerClasses.
        for (Map.Entry<Class<?>, Object> en : l_2.a()) {
            Object value = en.getValue();
            if (value instanceof fb.l_2<?>) {
                deserializers.put(en.getKey().getName(), (fb.l_2<?>) value);
            } else { // must be a Class
                // Unchecked cast; any value that is not an instance is assumed to be such a class.
                Class<? extends fb.l_2<?>> deserClass = (Class<? extends fb.l_2<?>>) value;
                deserializerClasses.put(en.getKey().getName(), deserClass);
            }
        }
        // and few odd-balls too:
        deserializerClasses.put(tb.g_2.class.getName(), r_2.class);

    }

    protected BaseSerializers(j_2 config) {
        this.config = (config == null) ? new j_2() : config;
    }

}
