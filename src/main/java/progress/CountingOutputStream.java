/*
 * Forwards every write to a wrapped OutputStream and, after each write, reports the running byte
 * count, the expected total and their ratio to a ProgressListener. A negative total means the size
 * is unknown, and then each report is the triple (-1, -1, -1.0).
 */
package progress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 向OutputStream中输出内容并显示进度
 */
class CountingOutputStream extends OutputStream {
   private final ProgressListener listener;
   private final OutputStream out;

   // Progress data
   private long bytesWritten;
   /**
    * Expected byte count from the caller; any negative value means unknown.
    */
   private long totalBytes;

   CountingOutputStream(OutputStream out, ProgressListener listener, long totalBytes) {
      this.out = out;
      this.listener = listener;
      this.totalBytes = totalBytes;
   }

   @Override
   public void close() throws IOException {
      // close and flush skip a null stream, while both write methods call it directly.
      if (out != null) out.close();
   }

   @Override
   public void flush() throws IOException {
      if (out != null) out.flush();
   }

   /**
    * A single byte of content has been written to the OutputStream
    */
   @Override
   public void write(int oneByte) throws IOException {
      out.write(oneByte);
      if (totalBytes < 0) {
         // Unknown file size, reset to unknown values
         listener.onProgress(-1, -1, -1.0f);
      } else {
         // The pre-increment counts this byte before reporting; for example, the 50th byte of 200
         // reports (50, 200, 0.25).
         listener.onProgress(++bytesWritten, totalBytes,
               (bytesWritten * 1.0f) / totalBytes);
      }
   }

   @Override
   public void write(byte[] buffer, int offset, int count) throws IOException {
      out.write(buffer, offset, count);
      if (totalBytes < 0) {
         //未知内容大小：
         //-1 表示无效
         listener.onProgress(-1, -1, -1.0f);
      } else {
         //注意：最后一次读入的内容不一定是整个buffer.length - 1
         if (count < buffer.length) {
            bytesWritten += count;
         } else {
            bytesWritten += buffer.length;
         }
         listener.onProgress(bytesWritten, totalBytes,
               (bytesWritten * 1.0f) / (totalBytes));
      }
   }
}
