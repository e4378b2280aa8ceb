/*
 * Holds the video and image paths of one story and turns each one into a full address against a
 * base URL that the caller passes in.
 */
package loading;

/**
 * One story of the "Wrapped" series, read by Gson: the paths of its video and of its share
 * image, relative to the base URL in LoadingState unless they are already absolute.
 */
public class HomeNotice {
    private String video;
    private String image;

    public String getVideoUrl(String baseUrl) {
        return resolve(baseUrl, video);
    }

    public String getImageUrl(String baseUrl) {
        return resolve(baseUrl, image);
    }

    /**
     * Joins base and path with exactly one slash between them. A null path gives "", and a path
     * with its own scheme is returned as it is.
     */
    private static String resolve(String baseUrl, String path) {
        if (path == null) {
            return "";
        }
        // An empty or null base leaves the path as it is, so a relative path stays relative.
        if (path.startsWith("http://") || path.startsWith("https://") || baseUrl == null || baseUrl.isEmpty()) {
            return path;
        }
        // For example, base "b/" and path "/v.mp4" give "b/v.mp4", with one of the two slashes
        // dropped.
        if (baseUrl.endsWith("/") && path.startsWith("/")) {
            return baseUrl + path.substring(1);
        }
        // For example, base "b" and path "v.mp4" give "b/v.mp4".
        if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
            return baseUrl + "/" + path;
        }
        // Here exactly one side has the slash. For example, base "b/" and path "v.mp4" give
        // "b/v.mp4".
        return baseUrl + path;
    }
}
