/*
 * Holds two adjacent int constants for other classes to read.
 */
package app.resources;

// Android resource IDs.
public final class ResourceIdsB {

    public final static int firstResourceId = 2131623950;
    public final static int secondResourceId = 2131623951;
}
