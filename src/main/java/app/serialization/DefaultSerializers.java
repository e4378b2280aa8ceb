package app.serialization;

import hb.j_2;

public class DefaultSerializers extends BaseSerializers {
    /**
     * Singleton instance to use, with no configuration overrides.
     */
    public final static DefaultSerializers INSTANCE = new DefaultSerializers(null);

    /**
     * Passing null makes BaseSerializers create a fresh j_2.
     */
    protected DefaultSerializers(j_2 config)    {
        super(config);
    }
}
