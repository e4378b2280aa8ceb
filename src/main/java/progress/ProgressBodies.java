/*
 * Wraps an OkHttp RequestBody so its upload reports progress to a ThrottledProgressListener; a
 * null body or listener is rejected with IllegalArgumentException.
 */
package progress;

import okhttp3.RequestBody;

public class ProgressBodies {

   /**
    * 包装上传的RequestBody以监听进度
    */
   public static RequestBody wrap(
         RequestBody requestBody, ThrottledProgressListener progressListener) {

      if (requestBody == null)
         throw new IllegalArgumentException("requestBody == null");

      if (progressListener == null)
         throw new IllegalArgumentException("progressListener == null");

      return new ProgressRequestBody(requestBody, progressListener);
   }
}
