/*
 * Loads bitmaps through three tiers: an in-memory LRU cache, a per-request disk directory and a
 * network download, each tried only after the faster one misses. load answers memory hits on the
 * caller's thread. Misses go through submitDiskRead and, if needed, requestFetch, both running on
 * a shared five-thread pool and posting results to the main looper. pendingRequests keeps one
 * request per target id, so a newer load for the same target cancels the older one, and workers
 * recheck that their request is still registered before delivering. Downloaded images are written
 * back to both caches.
 */
package app.imagecache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.SparseArray
import app.ext.downloadBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BitmapLoader {

    /**
     * Total bytes of regular files in the cache directory. -1 means not yet measured, and the
     * first successful disk write replaces it with a full directory scan.
     */
    private var diskCacheSize: Long = -1L
    /**
     * Capacity is 2 * 1024 * 1024 = 2,097,152, and sizeOf charges each entry its byteCount, so the
     * limit is in bytes; a 512x512 ARGB_8888 bitmap (1,048,576 bytes) fills half of it.
     */
    private val memoryCache : LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(2 * 1024 * 1024) {  // in-memory cache of decoded bitmaps
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Five worker threads are shared by disk reads and downloads, and extra tasks wait in the
     * pool's queue. A download started from a disk read is queued as a new task rather than run
     * inline.
     */
    private var executor : ExecutorService = Executors.newFixedThreadPool(5)  // can execute maximum 5 image requests in one time
    /**
     * Maps a target id to the one request currently allowed to deliver into it; puts and removals
     * happen under synchronized(pendingRequests).
     */
    private val pendingRequests : SparseArray<ImageRequest> = SparseArray()



    /**
     * Downloads the image on the executor, then delivers it and stores it in the memory and disk caches.
     */
    private fun requestFetch(request : ImageRequest, targetId: Int, key : String) {
        // Runs wholly on a pool thread: deliver and onFailed are posted to the main looper, while
        // the memory and disk cache writes stay on the worker.
        executor.submit(
            object : Runnable {

                override fun run() {
                    // Skips all work if a newer request for the same target replaced this one
                    // while the task waited in the queue.
                    if (pendingRequests[targetId] == request) {

                        // Stays false when the download, transform or postProcess yields null or
                        // anything throws, which leads to onFailed below; a superseded request
                        // still counts as success and gets no callback.
                        var success = false
                        try {
                            val bmp = downloadBitmap(request.url())

                            if (bmp != null) {
                                val processed = request.transform(bmp)
                                if (processed != null) {
                                    val finalBitmap = request.postProcess(processed)
                                    if (finalBitmap != null) {
                                        var found = false
                                        // Rechecks and removes under the lock after the slow
                                        // download, so only the worker that actually removes the
                                        // entry delivers; if the request was replaced meanwhile,
                                        // found stays false.
                                        synchronized(pendingRequests) {
                                            if (pendingRequests[targetId] == request) {
                                                pendingRequests.remove(targetId)
                                                found = true
                                            }
                                        }

                                        // deliver and put to cache
                                        if (found) {
                                            // The same bitmap is posted to deliver on the main
                                            // thread and stored in the memory cache under the
                                            // request's cacheKey.
                                            Handler(Looper.getMainLooper()).post { request.deliver(finalBitmap) }
                                            memoryCache.put(key, finalBitmap)

                                            // save image to cache directory; if the disk cache exceeds 2 MB, delete the oldest file
                                            val dirPath = request.cacheDirectory()
                                            val dirFile = File(dirPath)
                                            // .nomedia is created only when the directory was
                                            // missing and has just been made; an IOException there
                                            // is ignored.
                                            if (!dirFile.exists()) {
                                                dirFile.mkdirs()

                                                // add .nomedia, so that this folder will not be scannable by Media Scanner (android)
                                                try {
                                                    File(dirPath, ".nomedia").createNewFile()
                                                } catch (_: IOException) {}

                                            }
                                            val destFile = File(dirPath, key)
                                            val fos = FileOutputStream(destFile)
                                            var written = true
                                            try {
                                                // PNG is lossless, so the quality argument of 100
                                                // has no effect on the output.
                                                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                                // The first write scans the directory after this
                                                // file is written, so the total already includes it;
                                                // later writes add only the new file's length. For
                                                // example, files of 1,500,000 and 700,000 bytes give
                                                // 2,200,000.
                                                if (diskCacheSize == -1L) {
                                                    diskCacheSize = dirFile.listFiles { obj: File -> obj.isFile }?.asSequence()?.map { it.length() }?.sum() ?: 0
                                                } else {
                                                    diskCacheSize += destFile.length()
                                                }
                                            } catch (_: Throwable) {
                                                // a failed write is ignored; only the stream gets closed
                                                written = false
                                                try {
                                                    fos.close()
                                                } catch (_ : Throwable) {}
                                            }
                                            // close runs here only on success, because on failure
                                            // the catch has already closed the stream.
                                            if (written) {
                                                fos.close()
                                            }
                                            // With 2,200,000 > 2,097,152, one file is deleted per
                                            // write, so the total can stay above the limit until
                                            // later writes remove more.
                                            if (diskCacheSize > 2 * 1024 * 1024) {
                                                // delete the oldest file
                                                val files = dirFile.listFiles {obj: File -> obj.isFile }
                                                if (files?.isNotEmpty() == true) {
                                                    var oldestFile : File? = null
                                                    var oldestTime : Long = 0
                                                    for ((i, f) in files.withIndex()) {
                                                        val lastMod = f.lastModified()
                                                        // Index 0 seeds the minimum, so a lastModified of 0
                                                        // is still handled; on ties the file listed first is
                                                        // kept.
                                                        if (i == 0 || oldestTime > lastMod) {
                                                            oldestTime = lastMod
                                                            oldestFile = f
                                                        }
                                                    }
                                                    oldestFile?.let {
                                                        val len = it.length()
                                                        // The total shrinks only if delete succeeds, using
                                                        // the length read before deletion.
                                                        if (it.delete()) {
                                                            diskCacheSize -= len
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // The bitmap was never handed out because the request
                                            // was superseded, so it is recycled instead of cached.
                                            finalBitmap.recycle()
                                        }
                                        success = true
                                    }
                                }
                            }
                        } catch (_: Throwable) {}
                        if (!success) {
                            Handler(Looper.getMainLooper()).post { request.onFailed() }
                        }
                    }
                }
            }
        )
    }

    /**
     * submit to thread, so that disk operation will not happen on UI thread.
     */
    private fun submitDiskRead(request : ImageRequest, targetId: Int, key : String) {
        // Registration happens on the caller's thread before the task is queued, so a later load
        // for the same target can cancel this one while it waits.
        request.markQueued()
        synchronized(pendingRequests) {
            // Any earlier request for the target is cancelled and replaced, which leaves one entry
            // per target id.
            pendingRequests[targetId]?.let {
                // cancel the old one
                it.cancel()
                pendingRequests.remove(targetId)
            }
            pendingRequests.put(targetId, request)
        }
        executor.submit(
            object : Runnable {

                override fun run() {
                    /*
                        while submitting disk read, request could be canceled
                        so check if we are still on course
                     */
                    if (pendingRequests[targetId] == request) {
                        try {
                            val path = request.cacheDirectory()
                            val imageFile = File(path, key)
                            if (imageFile.exists()) {
                                // Age is measured from the file's lastModified. Entries younger
                                // than 24 * 60 * 60 * 1000 = 86,400,000 ms are used, so a file
                                // written 25 hours ago is deleted and downloaded again.
                                val currentTime = System.currentTimeMillis()

                                // if image on disk is expired, then fetch from the internet
                                if (currentTime - imageFile.lastModified() < 24 * 60 * 60 * 1000) {
                                    // A file that fails to decode (null) falls through to a
                                    // download instead of reporting failure.
                                    val bmp = BitmapFactory.decodeFile(imageFile.toString())
                                    if (bmp != null) {
                                        var found = false
                                        synchronized(pendingRequests) {
                                            if (pendingRequests[targetId] == request) {
                                                pendingRequests.remove(targetId)
                                                found = true
                                            }
                                        }
                                        if (found) {
                                            Handler(Looper.getMainLooper()).post { request.deliver(bmp) }
                                        }
                                        // Unlike requestFetch, the decoded bitmap goes into the
                                        // memory cache even when the request has been superseded.
                                        memoryCache.put(key, bmp)
                                    } else {
                                        requestFetch(request, targetId, key)
                                    }
                                } else {
                                    // The expired file is removed before the fetch, which writes a
                                    // fresh copy under the same key.
                                    imageFile.delete()
                                    requestFetch(request, targetId, key)
                                }
                            } else {
                                // image is not available on disk cache, fetch from the internet
                                requestFetch(request, targetId, key)
                            }
                        } catch (_ : OutOfMemoryError) {
                            // if we get OOM while decoding the bitmap, then fetch from internet
                            requestFetch(request, targetId, key)
                        }
                    }
                }
            }
        )
    }

    /**
     * Memory hits are delivered synchronously on the calling thread; misses continue
     * asynchronously through disk and network. prepare() runs before the cache key is read.
     */
    fun load(request : ImageRequest) {
        request.prepare()

        val key = request.cacheKey()
        var bmp : Bitmap? = null
        try {
            bmp = memoryCache[key]
            // A recycled bitmap still held by the cache counts as a miss.
            if (bmp?.isRecycled == true) {
                bmp = null
            }
        } catch (e : OutOfMemoryError) {
            // An OutOfMemoryError while reading the cache also counts as a miss and falls through
            // to the disk read.
            bmp = null
        }

        if (bmp != null) {
            request.deliver(bmp)
        } else {
            // targetId() decides which pending request this one replaces.
            submitDiskRead(request, request.targetId(), key)
        }
    }
}
