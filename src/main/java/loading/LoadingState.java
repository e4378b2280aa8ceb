/*
 * Plain public fields that Gson fills by name, so a key the backend leaves out stays false, or
 * null for baseUrl.
 */
package loading;

/**
 * State of the yearly "Wrapped" stories as the backend sends it, read by Gson under the field
 * names: whether the stories are ready (loaded, available) and the base URL of their media, and
 * how the home page draws the avatar ring (loading: the ring is shown; clickable: not watched
 * yet).
 */
public class LoadingState {
    public boolean loading;
    public boolean clickable;
    public boolean loaded;
    public boolean available;
    public String baseUrl;
}
