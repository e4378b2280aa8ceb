/*
 * Callback receiving bytes so far, expected total and completed fraction.
 */
package progress;

interface ProgressListener {

   /**
    * 请求/响应的进度监听器
    */
   void onProgress(long bytesRead, long totalBytes, float percent);
}
