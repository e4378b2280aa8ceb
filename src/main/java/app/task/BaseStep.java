package app.task;

import j1.g_2;

/**
 * Holds a fixed code and level set at construction; subclasses supply apply.
 */
public abstract class BaseStep {
    public final int code;
    public final int level;

    public BaseStep(int code, int level) {
        this.code = code;
        this.level = level;
    }

    public abstract void apply(final g_2 response);
}
