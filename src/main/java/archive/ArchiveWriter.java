package archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes the content of stream entries to GZIP compressed files.
 */
class ArchiveWriter
{
    /**
     * Writes several input streams to files. Entries which fail with an IO error are skipped.
     * 
     * @param extractDir The directory where the files are written.
     * @param entries Entries which provide the input streams.
     */
    static void writeAll( File extractDir, List<StreamEntry> entries )
    {
        // Each entry is handled on its own. An IO error while opening or writing one entry skips
        // only that entry, and the loop goes on with the next.
        for ( StreamEntry entry : entries )
        {
            InputStream in = null;
            try
            {
                in = entry.open();
                // open() may return null, and such entries produce no file.
                if ( in != null )
                {
                    // The file name comes from the entry as given and is resolved against
                    // extractDir. Names that resolve outside extractDir skip the entry.
                    File file = new File( extractDir, entry.getFileName() );
                    if ( !file.getCanonicalPath().startsWith( extractDir.getCanonicalPath() + File.separator ) )
                    {
                        throw new IOException( "Entry outside extraction directory: " + entry.getFileName() );
                    }
                    gzipStream( in, file );
                }
            }
            catch ( IOException e )
            {
                continue;
            }
            finally
            {
                // Runs after success, failure and the null case alike. The stream belongs to this
                // loop, not to gzipStream, so it is closed here.
                IOUtils.closeQuietly( in );
            }
        }
    }

    /**
     * Writes an input stream to a file using GZIP compression.
     * 
     * @param in Input stream with data that is not compressed yet.
     * @param target File to write to.
     * @throws IOException In case of IO errors.
     */
    private static void gzipStream( InputStream in, File target )
        throws IOException
    {
        if ( in == null )
        {
            return;
        }

        GZIPOutputStream out = null;
        byte[] buffer = new byte[8192];
        try
        {
            // If the target cannot be created, out stays null and the exception goes to writeAll,
            // which skips the entry.
            out = new GZIPOutputStream( new FileOutputStream( target ) );
            int count;
            while ( ( count = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, count );
            }
            // Completing the compressed data here means a failure while finishing the file is
            // thrown from this call rather than left to the close below.
            out.finish();
        }
        finally
        {
            IOUtils.closeQuietly( out );
        }
    }
}
