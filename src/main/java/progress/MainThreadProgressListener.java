/*
 * Delivers ThrottledProgressListener callbacks on the Android main thread. onUpdate, onDone and
 * onTotalKnown each call their notify method directly when already on the main looper. From any
 * other thread they pack the arguments into a Bundle, post a Message tagged with one of three
 * codes, and a lazily created main-looper Handler unpacks it and calls the same notify method.
 * Subclasses must implement notifyUpdate; notifyDone and notifyTotalBytes are optional no-op
 * overrides.
 */
package progress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MainThreadProgressListener extends ThrottledProgressListener {

   /**
    * Message codes that tell handleMessage which notify method to call.
    */
   private static final int MSG_TOTALBYTES = 1;
   private static final int MSG_UPDATE = 2;
   private static final int MSG_DONE = 3;

   /**
    * Created on the first callback from a worker thread and reused afterwards.
    */
   private Handler handler;

   private void ensureHandler() {
      if (handler != null) return;

      // Double-checked creation under a class-wide lock, so two worker threads racing here do not
      // each build a handler.
      synchronized (MainThreadProgressListener.class) {
         if (handler == null) {
            // Bound to the main looper, so handleMessage runs on the main thread whatever thread
            // posted the message.
            handler = new Handler(Looper.getMainLooper()) {
               @Override
               public void handleMessage(Message msg) {
                  if (msg == null)
                     return;

                  switch (msg.what) {
                     case MSG_TOTALBYTES:
                        Bundle data = msg.getData();
                        // A message without a Bundle is dropped rather than reported with zero
                        // values.
                        if (data == null)
                           return;

                        notifyTotalBytes(data.getLong("totalBytes"));
                        break;
                     case MSG_UPDATE:
                        data = msg.getData();
                        if (data == null)
                           return;

                        final long numBytes = data.getLong("numBytes");
                        final long totalBytes = data.getLong("totalBytes");
                        final float percent = data.getFloat("percent");
                        final float speed = data.getFloat("speed");

                        notifyUpdate(numBytes, totalBytes, percent, speed);
                        break;
                     case MSG_DONE:
                        notifyDone();
                        break;
                  }
               }
            };
         }
      }
   }

   @Override
   public final void onUpdate(long numBytes, long totalBytes, float percent, float speed) {
      // Comparing loopers identifies the main thread; a worker thread without a looper gets null,
      // which never matches.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         notifyUpdate(numBytes, totalBytes, percent, speed);
      } else {
         ensureHandler();

         // The Bundle keys set below must match the ones handleMessage reads.
         Message msg = handler.obtainMessage();
         msg.what = MSG_UPDATE;

         Bundle data = new Bundle();
         data.putLong("numBytes", numBytes);
         data.putLong("totalBytes", totalBytes);
         data.putFloat("percent", percent);
         data.putFloat("speed", speed);

         msg.setData(data);
         // Messages are queued, so notifications run later but keep their posting order.
         handler.sendMessage(msg);
      }
   }

   @Override
   public final void onDone() {
      if (Looper.myLooper() == Looper.getMainLooper()) {
         notifyDone();
      } else {
         ensureHandler();

         Message msg = handler.obtainMessage();
         msg.what = MSG_DONE;

         handler.sendMessage(msg);
      }
   }

   @Override
   public final void onTotalKnown(long totalBytes) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
         notifyTotalBytes(totalBytes);
      } else {
         ensureHandler();

         Message msg = handler.obtainMessage();
         msg.what = MSG_TOTALBYTES;

         Bundle data = new Bundle();
         data.putLong("totalBytes", totalBytes);

         msg.setData(data);
         handler.sendMessage(msg);
      }
   }

   public abstract void notifyUpdate(long numBytes, long totalBytes, float percent, float speed);

   public void notifyDone() {
   }

   public void notifyTotalBytes(long totalBytes) {
   }
}
