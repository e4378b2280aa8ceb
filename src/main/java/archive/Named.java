package archive;

/**
 * Represents an element which has a name.
 */
public interface Named
{
    /**
     * Returns the name of the object.
     * 
     * @return The name of the object.
     */
    public String getName();
}
