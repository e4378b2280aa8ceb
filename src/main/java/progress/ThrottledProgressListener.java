package progress;

/**
 * 对上传/下载进度进行拦截处理
 */
public abstract class ThrottledProgressListener implements ProgressListener {

   /**
    * Interval size in milliseconds.
    */
   int intervalMillis;
   long lastBytes;
   long lastUpdateTime;

   boolean started;

   public ThrottledProgressListener() {
      // Starting at zero makes the first delta very large, so the first call is always reported.
      lastUpdateTime = 0;
      lastBytes = 0;
      //默认每100毫秒回调一次：
      //避免每一个字节变化都通知回调
      intervalMillis = 100;
   }

   @Override
   public final void onProgress(long bytesRead, long totalBytes, float percent) {
      // onTotalKnown fires once, on the first call, before any update; with an unknown size it
      // receives -1.
      if (!started) {
         onTotalKnown(totalBytes);
         started = true;
      }

      //按照间隔时间计算进度及速度
      if (bytesRead == -1 && totalBytes == -1 && percent == -1.0f) {
         onUpdate(-1, -1, -1.0f, -1.0f);
         // An unknown size returns here, so onDone is never called for it.
         return;
      } else {
         final long now = System.currentTimeMillis();
         long delta = (now - lastUpdateTime);
         // Calls inside the interval are dropped, but the final one (all bytes, or 100%) always
         // passes.
         if (delta >= intervalMillis || bytesRead == totalBytes || percent >= 1.0f) {

            // Keeps the division below from dividing by zero when two reports land in the same
            // millisecond.
            if (delta == 0) delta += 1;

            // Integer division: 250 bytes over 100 ms gives a speed of 2.0, not 2.5.
            final float speed = (bytesRead - lastBytes) / delta;

            onUpdate(bytesRead, totalBytes, percent, speed);
            lastUpdateTime = System.currentTimeMillis();
            lastBytes = bytesRead;
         }
      }

      //transfer finished
      if (bytesRead == totalBytes || percent >= 1.0f)
         onDone();
   }

   /**
    * 当上传/下载时触发，回调可以在非UI线程.
    *
    * @param numBytes The number of bytes transferred so far
    * @param totalBytes The total size of the file being operated on
    * @param percent The percent complete
    * @param speed The transfer speed in bytes per millisecond
    */
   public abstract void onUpdate(long numBytes, long totalBytes, float percent, float speed);

   /**
    * 当上传/下载完成时触发，回调可以在非UI线程
    */
   public abstract void onDone();

   /**
    * 当知道总文件大小时触发，回调可以在非UI线程
    */
   public abstract void onTotalKnown(long totalBytes);
}
