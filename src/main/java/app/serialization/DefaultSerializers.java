package app.serialization;

import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig;

public class DefaultSerializers extends BaseSerializers {
    /**
     * Singleton instance to use, with no configuration overrides.
     */
    public final static DefaultSerializers INSTANCE = new DefaultSerializers(null);

    /**
     * Passing null makes BaseSerializers create a fresh SerializerFactoryConfig.
     */
    protected DefaultSerializers(SerializerFactoryConfig config)    {
        super(config);
    }
}
