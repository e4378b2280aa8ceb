/*
 * Keeps lock-free stacks of reusable Segments, one per hash bucket, with the bucket chosen from
 * the calling thread's ID. take pops a bucket head or makes a new Segment, and recycle pushes a
 * released one back. The head's limit carries the chain's running byte total, which caps each
 * bucket at MAX_SIZE.
 */
package segments

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {
    const val MAX_SIZE = 64 * 1024

    val EMPTY = Segment(ByteArray(0), 0, 0, shared = false, owner = false)

    /**
     * Rounds down to a power of two so the mask in bucketForThread can be used as an index; for
     * example, 4 processors give 7, which rounds down to 4 buckets.
     */
    val HASH_BUCKET_COUNT = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)
    val hashBuckets = Array(HASH_BUCKET_COUNT) { AtomicReference<Segment?>() }

    fun take(): Segment {
        val bucket = bucketForThread()
        // Swapping in EMPTY marks the bucket busy while it is popped, and recycle skips a bucket
        // it finds busy.
        val first = bucket.getAndSet(EMPTY)

        if (first === EMPTY) {
            return Segment()
        }

        if (first == null) {
            bucket.set(null)
            return Segment()
        }

        bucket.set(first.next)
        first.next = null
        first.limit = 0
        return first
    }

    fun recycle(segment: Segment) {
        require(segment.next == null && segment.prev == null)
        if (segment.shared) return

        val bucket = bucketForThread()
        val bucketSize: Int

        val first = bucket.get()
        if (first === EMPTY) return // A caller is currently writing to the entry.
        bucketSize = first?.limit ?: 0
        if (bucketSize >= MAX_SIZE) return // The pool is full; don't recycle.

        segment.next = first
        segment.pos = 0
        // Each pooled segment adds 8192 to the total, so a bucket stops accepting segments after
        // eight.
        segment.limit = bucketSize + 8192
        if (!bucket.compareAndSet(first, segment)) {
            segment.next = null
        }
    }

    /** Returns the thread's hash bucket using the thread ID to index into the array. */
    private fun bucketForThread(): AtomicReference<Segment?> {
        val thread = Thread.currentThread()
        val index = (thread.id and (HASH_BUCKET_COUNT - 1).toLong()).toInt()
        return hashBuckets[index]
    }
}
