/*
 * Builds, once per class load, static lookup tables from Java class names to Jackson serializers,
 * for SerializerFactory subclasses that also hold a SerializerFactoryConfig. One map holds shared
 * serializer instances for strings, characters, numbers, booleans, dates and JDK types. The other
 * maps names to serializer classes for types whose StdJdkSerializers entry is a class, plus
 * TokenBuffer. Keys come from Class.getName(), so primitives appear under names such as boolean
 * and char.
 */
package app.serialization;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig;
import com.fasterxml.jackson.databind.ser.SerializerFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.util.TokenBuffer;

import com.fasterxml.jackson.databind.ser.std.BooleanSerializer;
import com.fasterxml.jackson.databind.ser.std.CalendarSerializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.databind.ser.std.NumberSerializer;
import com.fasterxml.jackson.databind.ser.std.NumberSerializers;
import com.fasterxml.jackson.databind.ser.std.StdJdkSerializers;
import com.fasterxml.jackson.databind.ser.std.StringSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.databind.ser.std.TokenBufferSerializer;

public abstract class BaseSerializers extends SerializerFactory implements Serializable {
    /**
     * Mapping from class names to shared standard deserializer instances.
     */
    final protected static HashMap<String, JsonSerializer<?>> deserializers;

    /**
     * Mapping from class names to deserializer classes.
     */
    final protected static HashMap<String, Class<? extends JsonSerializer<?>>> deserializerClasses;

    /**
     * Configuration; a default one is created when none is given.
     */
    final protected SerializerFactoryConfig config;

    static {
        deserializerClasses = new HashMap<String, Class<? extends JsonSerializer<?>>>();
        deserializers = new HashMap<String, JsonSerializer<?>>();

        // Primitives, String
        deserializers.put(String.class.getName(), new StringSerializer());
        // The same ToStringSerializer.instance is registered for all four names.
        final ToStringSerializer str = ToStringSerializer.instance;
        deserializers.put(StringBuffer.class.getName(), str);
        deserializers.put(StringBuilder.class.getName(), str);
        deserializers.put(Character.class.getName(), str);
        deserializers.put(Character.TYPE.getName(), str);
        // addAll registers its number serializers into this same map, keyed by class name.
        NumberSerializers.addAll(deserializers);

        // And then other one-offs
        deserializers.put(Boolean.TYPE.getName(), new BooleanSerializer(true));
        // The primitive boolean entry uses BooleanSerializer(true) and the Boolean wrapper uses
        // false; the flag marks whether the type is the primitive.
        deserializers.put(Boolean.class.getName(), new BooleanSerializer(false));

        // These entries are put after addAll, so they replace any entries it added under the same
        // names.
        deserializers.put(BigInteger.class.getName(), new NumberSerializer(BigInteger.class));
        deserializers.put(BigDecimal.class.getName(), new NumberSerializer(BigDecimal.class));

        // Calendar/Date types:
        deserializers.put(Calendar.class.getName(), CalendarSerializer.instance);
        // Calendar and Date use shared singleton instances.
        deserializers.put(Date.class.getName(), DateSerializer.instance);

        // Entries from StdJdkSerializers.all() are either instances, stored in deserializers, or classes, stored
        // in deserializerClasses.
        for (Map.Entry<Class<?>, Object> en : StdJdkSerializers.all()) {
            Object value = en.getValue();
            if (value instanceof JsonSerializer<?>) {
                // put replaces earlier entries, so a JDK serializer instance overrides any earlier
                // entry with the same name.
                deserializers.put(en.getKey().getName(), (JsonSerializer<?>) value);
            } else { // must be a Class
                // The cast is unchecked, so nothing about value is verified here.
                Class<? extends JsonSerializer<?>> deserClass = (Class<? extends JsonSerializer<?>>) value;
                deserializerClasses.put(en.getKey().getName(), deserClass);
            }
        }
        // and few odd-balls too:
        deserializerClasses.put(TokenBuffer.class.getName(), TokenBufferSerializer.class);

    }

    protected BaseSerializers(SerializerFactoryConfig config) {
        // A null config is replaced by a new default SerializerFactoryConfig, so the final config
        // field is never null.
        this.config = (config == null) ? new SerializerFactoryConfig() : config;
    }

}
