/*
 * Represents a byte string whose contents lie across several byte arrays, found through a
 * directory of cumulative end offsets and per-array start positions. Reads, comparisons, hashing
 * and digests walk the arrays slice by slice without joining them. Text, Base64 and toString first
 * copy everything into one contiguous ByteString. write hands the slices to a Buffer2 as shared
 * segments over the same arrays.
 */
package segments

import lookup.segment
import java.security.MessageDigest

/**
 * The superclass receives the empty string's array, so the contents are not in inherited state;
 * every override reads segments and directory instead.
 */
internal class SegmentedByteString(
    @Transient val segments: Array<ByteArray>,

    /**
     * The first half holds the cumulative end offset of each segment, the second half the start
     * position of each segment within its array.
     */
    @Transient val directory: IntArray
) : ByteString(ByteString.EMPTY.internalArray()) {

    override fun base64() = toByteString().base64()

    /**
     * The last cumulative end offset is the total length.
     */
    override fun getSize() = directory[segments.size - 1]

    override fun toByteArray(): ByteArray = copyToByteArray()

    override fun getByte(pos: Int): Byte {
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
        val segment = segment(pos)
        // Example: lengths 3 and 5 starting at array positions 10 and 0 give directory [3, 8, 10,
        // 0]; pos 4 falls in segment 1 with segmentPos 3 and start 0, so array index 1 is read.
        val segmentPos = if (segment == 0) 0 else directory[segment - 1]
        val directory = directory[segments.size + segment]
        return segments[segment][pos - segmentPos + directory]
    }

    override fun rangeEquals(
        offset: Int,
        other: ByteString,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Only this string's bounds are checked here; the other string's range is left to its own
        // rangeEquals.
        if (offset < 0 || offset > size - byteCount) return false

        val limit = offset + byteCount
        var s = segment(offset)
        var pos = offset
        var otherPos = otherOffset
        while (pos < limit) {
            val segmentPos = if (s == 0) 0 else directory[s - 1]
            val segmentLimit = directory[s] - segmentPos

            val dp = directory[segments.size + s]
            val segmentOffset = dp + (pos - segmentPos)
            // Compares up to the segment's end, directory[s], or the overall limit, whichever
            // comes first.
            val byteCount = minOf(limit, segmentPos + segmentLimit) - pos
            if (!other.rangeEquals(otherPos, segments[s], segmentOffset, byteCount)) {
                return false
            }

            otherPos += byteCount
            pos += byteCount
            s++
        }
        return true
    }

    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        // Out-of-range offsets on either side give false rather than an exception.
        if (offset < 0 || offset > size - byteCount ||
            otherOffset < 0 || otherOffset > other.size - byteCount
        ) {
            return false
        }

        val limit = offset + byteCount
        var s = segment(offset)
        var pos = offset
        var otherPos = otherOffset
        while (pos < limit) {
            val segmentPos = if (s == 0) 0 else directory[s - 1]
            val segmentLimit = directory[s] - segmentPos

            val dp = directory[segments.size + s]
            val segmentOffset = dp + (pos - segmentPos)
            val byteCount = minOf(limit, segmentPos + segmentLimit) - pos
            if (!arrayRangeEquals(segments[s], segmentOffset, other, otherPos, byteCount)) {
                return false
            }

            otherPos += byteCount
            pos += byteCount
            s++
        }
        return true
    }

    private fun toByteString() = ByteString(copyToByteArray())

    override fun lowercase() = toByteString().lowercase()

    override fun copyToByteArray(): ByteArray {
        val result = ByteArray(size)
        var segmentOffset = 0
        var destPos = 0

        for (s in segments.indices) {
            val dp = directory[segments.size + s]
            val limit = directory[s]
            val byteCount = limit - segmentOffset

            // Each segment contributes directory[s] minus the previous end offset in bytes, copied
            // from its start position.
            segments[s].copyInto(result, destPos, dp, dp + byteCount)
            destPos += byteCount
            segmentOffset = limit
        }

        return result
    }

    override fun write(buffer: Buffer2, offset: Int, byteCount: Int) {
        val limit = offset + byteCount
        var s = segment(offset)
        var pos = offset
        while (pos < limit) {
            val segmentPos = if (s == 0) 0 else directory[s - 1]
            val segmentLimit = directory[s] - segmentPos
            val directory = directory[segments.size + s]
            val byteCount = minOf(limit, segmentPos + segmentLimit) - pos
            val segmentOffset = (directory + pos - segmentPos)
            // Wraps the existing array without copying; it is flagged shared, which
            // SegmentPool.recycle refuses to pool.
            val segment = Segment(segments[s], segmentOffset, segmentOffset + byteCount, true, false)
            // An empty buffer gets a one-element circular list; otherwise the slice is pushed
            // after head.prev, the current tail.
            if (buffer.head == null) {
                segment.prev = segment
                segment.next = segment
                buffer.head = segment
            } else {
                buffer.head!!.prev!!.push(segment)
            }
            pos += byteCount
            s++
        }
        // This is the method parameter, the total written, because the loop's byteCount is out of
        // scope here.
        buffer.size += byteCount
    }

    override fun utf8(): String = toByteString().utf8()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Sizes are compared first, so the full-length rangeEquals runs only when the lengths
        // match.
        return other is ByteString && other.size == size && rangeEquals(0, other, 0, size)
    }

    override fun digest(algorithm: String): ByteString {
        val messageDigest = MessageDigest.getInstance(algorithm)
        var segmentOffset = 0
        for (s in segments.indices) {
            val dp = directory[segments.size + s]
            val segmentLimit = directory[s]
            // Feeds each slice straight into the digest, so the concatenated bytes are never
            // built.
            messageDigest.update(segments[s], dp, segmentLimit - segmentOffset)
            segmentOffset = segmentLimit
        }

        val messageDigestBytes = messageDigest.digest()
        return ByteString(messageDigestBytes)
    }

    override fun hashCode(): Int {
        var result = cachedHashCode()
        // Zero means no cached value, so a content hash that happens to be 0 is recomputed on
        // every call.
        if (result == 0) {
            result = 1
            var segmentOffset = 0
            for (s in segments.indices) {
                val segmentPos = directory[segments.size + s]
                val limit = directory[s]

                val byteCount = limit - segmentOffset
                var i = segmentPos
                val segmentLimit = i + byteCount
                while (i < segmentLimit) {
                    // Gives the same value as java.util.Arrays.hashCode over the concatenated
                    // bytes: start from 1, then multiply by 31 and add each byte.
                    result = result * 31 + segments[s][i]
                    i++
                }
                segmentOffset = limit
            }
            setHashCode(result)
        }
        return result
    }

    override fun toString() = toByteString().toString()
}
