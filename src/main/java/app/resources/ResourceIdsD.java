package app.resources;

// Android resource ID.
public final class ResourceIdsD {

    /**
     * This is a compile-time constant, so callers inline the value; changing it requires
     * recompiling them.
     */
    public final static int resourceId = 2131952798;
}
