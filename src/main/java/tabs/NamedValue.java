/*
 * Pairs a name with a mutable int. Equality and hash code use only the name, so two entries with
 * the same name and different values count as equal.
 */
package tabs;

public class NamedValue {
    private String name;
    private int value;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedValue) {
            return ((NamedValue) obj).name.equals(getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
