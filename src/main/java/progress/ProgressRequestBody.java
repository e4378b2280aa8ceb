/*
 * RequestBody that passes length and media type through from a delegate. When writing, it sends
 * the delegate's output through a CountingOutputStream wrapped in a buffered sink, so the listener
 * hears each chunk as it is written.
 */
package progress;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;

class ProgressRequestBody extends RequestBody {

   private final RequestBody delegate;
   private final ProgressListener listener;


   ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
      this.delegate = delegate;
      this.listener = listener;
   }

   @Override
   public long contentLength() throws IOException {
      // Serves as the progress total; OkHttp's -1 for an unknown length makes CountingOutputStream
      // report the -1 sentinel values.
      return delegate.contentLength();
   }

   @Override
   public MediaType contentType() {
      return delegate.contentType();
   }

   @Override
   public void writeTo(BufferedSink sink) throws IOException {
      // With no listener, the body is written straight to the sink and nothing is counted.
      if (listener == null) {
         delegate.writeTo(sink);
         return;
      }

      //创建一个统计写入字节数的输出流
      final CountingOutputStream countingOut = new CountingOutputStream(
            sink.outputStream(), listener, contentLength());

            //把计数输出流包装成带缓冲的Sink，用以进度回调
      final BufferedSink bufferedSink = Okio.buffer(
            Okio.sink(countingOut));

            //调用真实的函数写入请求体
      delegate.writeTo(bufferedSink);

            //写完之后刷新缓冲
            bufferedSink.flush();
   }
}
