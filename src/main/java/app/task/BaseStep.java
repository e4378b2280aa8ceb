/*
 * An abstract step carrying an integer code and level, whose subclasses implement apply to act on
 * a SupportSQLiteDatabase.
 */
package app.task;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class BaseStep {
    public final int code;
    public final int level;

    public BaseStep(int code, int level) {
        this.code = code;
        this.level = level;
    }

    public abstract void apply(final SupportSQLiteDatabase response);
}
