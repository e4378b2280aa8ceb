package archive;

import java.io.InputStream;

import metadata.stream.entry.EntryMetadata;

/**
 * Entry which provides its content as a stream.
 */
interface StreamEntry
{
    /**
     * Opens a stream to the content of the entry.
     * 
     * @return An input stream to the content of the entry, or {@code null}.
     */
    InputStream open();

    /**
     * @return The name of the file which represents the entry.
     */
    String getFileName();

    /**
     * @return Metadata for the entry.
     */
    EntryMetadata getMetadata();
}
