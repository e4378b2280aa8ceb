package export;

/**
 * Each constant carries its file extension with the leading dot, such as ".json".
 */
public enum ExportFormat {
    JSON(".json"),
    ZIP(".zip");

    /**
     * File extension.
     */
    public final String extension;

    /**
     * Constructor for {@link ExportFormat}
     *
     * @param extension File extension
     */
    ExportFormat(final String extension) {
        this.extension = extension;
    }

    /**
     * Generates a temporary file name.
     *
     * @return Temporary file name.
     */
    public String tempFileName() {
        // Temp file name is the extension with a ".temp" prefix, for example ".temp.zip" for ZIP.
        return ".temp" + this.extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
