/*
 * Holds a local File together with an optional FileInfo entry and two flags, fileOnly and active,
 * which callers read and change through the accessors. The two-argument constructor stores the
 * entry and clears fileOnly, while the one-argument constructor leaves the entry null and sets
 * fileOnly, so isFileOnly tells which form was built.
 */
package app.download;

import app.model2.FileInfo;

import java.io.File;

public class DownloadItem {
    private File file;
    private FileInfo entry;
    private boolean fileOnly;
    /**
     * Starts false with either constructor and changes only through setActive.
     */
    private boolean active = false;
    private boolean selected;

    public DownloadItem(File file, FileInfo entry) {
        this.file = file;
        this.entry = entry;
        this.fileOnly = false;
    }

    public DownloadItem(File file) {
        this.file = file;
        this.fileOnly = true;
    }

    public FileInfo getEntry() {
        return entry;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFileOnly() {
        return fileOnly;
    }

    public boolean isActive() {
        return active;
    }

    public void setEntry(FileInfo entry) {
        this.entry = entry;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileOnly(boolean fileOnly) {
        this.fileOnly = fileOnly;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
