/*
 * Holds a shown flag, a first flag set only by the constructor, and a version fixed at 1.
 * createDefault returns first true and shown false, and afterwards only shown can be read or
 * changed.
 */
package app.sync;

public class MigrationState {
    private int version=1;
    private boolean first;
    private boolean shown;

    public MigrationState(boolean first, boolean shown) {
        this.first=first;
        this.shown=shown;
    }


    public static MigrationState createDefault(){
        return new MigrationState(true, false);
    }


    public boolean getShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
