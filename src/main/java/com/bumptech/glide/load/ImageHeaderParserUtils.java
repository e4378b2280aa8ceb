/*
 * Works out an image's type or orientation by offering the same bytes to each parser in list
 * order. It returns the first answer that is not the "don't know" value, which is -1 for
 * orientation and ImageType.UNKNOWN for type. The public methods accept a file descriptor
 * rewinder, an InputStream or a ByteBuffer. Each wraps its per-parser reading in an
 * OrientationReader or TypeReader, and c or g then walks the list. After every attempt the reader
 * puts its source back at the start, so each later parser sees the same bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
   public static int getOrientation(
      List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool
   ) throws IOException {
      return c(parsers, new OrientationReader() {
         @Override
         public int a(ImageHeaderParser parser) throws IOException {
            InputStream stream = null;
            int orientation;
            try {
               // Each parser gets its own buffered stream over the descriptor, which is rewound
               // first, so one parser's reads never shift where the next one begins.
               stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
               orientation = parser.getOrientation(stream, arrayPool);
            } catch (Throwable e) {
               // On failure the stream is closed and the descriptor rewound before rethrowing. The
               // error then propagates out of c and ends the search, so no later parser is tried.
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException ignored) {
                  }
               }

               // Rewind the descriptor so the next reader starts at the beginning.
               rewinder.rewindAndGet();
               throw e;
            }

            try {
               stream.close();
            } catch (IOException ignored) {
            }

            rewinder.rewindAndGet();
            return orientation;
         }
      });
   }

   public static int getOrientation(
      List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool arrayPool
   ) throws IOException {
      // A null stream yields -1 without consulting any parser.
      if (stream == null) {
         return -1;
      } else {
         InputStream markableStream;
         // A stream that cannot mark is wrapped in a pooled buffered stream, so reset() can return
         // to the start after each parser.
         if (!stream.markSupported()) {
            markableStream = new RecyclableBufferedInputStream(stream, arrayPool);
         } else {
            markableStream = stream;
         }

         // The limit is 5 * 1024 * 1024 = 5242880 bytes. Under the InputStream contract, a parser
         // that reads past it may make reset() throw, and that exception ends the search.
         markableStream.mark(5242880);
         final InputStream markedStream = markableStream;
         return c(parsers, new OrientationReader() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
               int orientation;
               try {
                  orientation = parser.getOrientation(markedStream, arrayPool);
               } finally {
                  // reset() sits in finally so the stream returns to the mark even when a parser
                  // throws.
                  markedStream.reset();
               }

               return orientation;
            }
         });
      }
   }

   /**
    * Returns the first result other than -1. An empty list, or every parser answering -1, gives
    * -1, and an exception from a reader escapes the loop. Example: results [-1, 6, 3] return 6,
    * and the third parser is never called.
    */
   private static int c(List<ImageHeaderParser> parsers, ImageHeaderParserUtils.OrientationReader reader) throws IOException {
      int size = parsers.size();

      for (int i = 0; i < size; i++) {
         int orientation = reader.a(parsers.get(i));
         if (orientation != -1) {
            return orientation;
         }
      }

      return -1;
   }

   /**
    * Same first-hit search as c, but for types. Example: results [UNKNOWN, X, Y] return X. An
    * empty list gives UNKNOWN.
    */
   private static ImageType g(List<ImageHeaderParser> parsers, ImageHeaderParserUtils.TypeReader reader) throws IOException {
      int size = parsers.size();

      for (int i = 0; i < size; i++) {
         ImageType type = reader.a(parsers.get(i));
         if (type != ImageType.UNKNOWN) {
            return type;
         }
      }

      return ImageType.UNKNOWN;
   }

   public static ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
      return g(parsers, new TypeReader() {
         @Override
         public ImageType a(ImageHeaderParser parser) throws IOException {
            InputStream stream = null;
            ImageType type;
            try {
               // As in the orientation path, a fresh buffered stream is opened over the rewound
               // descriptor for each parser.
               stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
               type = parser.getType(stream);
            } catch (Throwable e) {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException ignored) {
                  }
               }

               // Rewind the descriptor so the next reader starts at the beginning.
               rewinder.rewindAndGet();
               throw e;
            }

            try {
               stream.close();
            } catch (IOException ignored) {
            }

            rewinder.rewindAndGet();
            return type;
         }
      });
   }

   public static ImageType getType(
      List<ImageHeaderParser> parsers, InputStream stream, ArrayPool arrayPool
   ) throws IOException {
      // A null stream yields UNKNOWN without consulting any parser.
      if (stream == null) {
         return ImageType.UNKNOWN;
      } else {
         InputStream markableStream;
         if (!stream.markSupported()) {
            markableStream = new RecyclableBufferedInputStream(stream, arrayPool);
         } else {
            markableStream = stream;
         }

         // Same 5242880-byte mark limit as the orientation path; a parser reading past it may make
         // reset() fail.
         markableStream.mark(5242880);
         final InputStream markedStream = markableStream;
         return g(parsers, new TypeReader() {
            @Override
            public ImageType a(ImageHeaderParser parser) throws IOException {
               ImageType type;
               try {
                  type = parser.getType(markedStream);
               } finally {
                  markedStream.reset();
               }

               return type;
            }
         });
      }
   }

   public static ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
      // The buffer goes to every parser and is rewound after each one, so the next parser starts at
      // its first byte.
      return buffer == null ? ImageType.UNKNOWN : g(parsers, new TypeReader() {
         // rewind() sets the position to 0 and runs even if the parser throws. Later parsers
         // therefore start at index 0, even if the caller's buffer arrived with a different
         // position.
         @Override
         public ImageType a(ImageHeaderParser parser) throws IOException {
            try {
               return parser.getType(buffer);
            } finally {
               buffer.rewind();
            }
         }
      });
   }

   /**
    * Wraps a single parser call for c, so each input source can supply its own reading and
    * repositioning.
    */
   private interface OrientationReader {
      int a(ImageHeaderParser parser) throws IOException;
   }

   /**
    * Type counterpart of OrientationReader, consumed by g.
    */
   private interface TypeReader {
      ImageType a(ImageHeaderParser parser) throws IOException;
   }
}
