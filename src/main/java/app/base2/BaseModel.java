package app.base2;

import java.io.Serializable;

/**
 * Serializable base for models.
 */

public abstract class BaseModel implements Serializable {

    /**
     * Base for concrete model types.
     */
    public static abstract class ConcreteModel extends BaseModel {
    }
}
