/*
 * Joins byte arrays end to end into one array, sized by default from the inputs' total length.
 */
package app.bytes;

import java.nio.ByteBuffer;

class ByteArrays {

    public static byte[] concat(byte[][] arrays){
        int combinedLength = 0;
        for(byte[] array : arrays){
            combinedLength += array.length;
        }

        return concatWithSize(arrays, combinedLength);
    }

    // A single array is returned as is, not copied.
    public static byte[] concatWithSize(byte[][] arrays, int size){
        if(arrays.length == 0){
            return new byte[0];
        }
        else if(arrays.length == 1){
            return arrays[0];
        }

        // Size must cover all inputs or put throws BufferOverflowException; any surplus stays zero
        // at the end.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        for(byte[] array : arrays){
            buffer.put(array);
        }
        return buffer.array();
    }
}
