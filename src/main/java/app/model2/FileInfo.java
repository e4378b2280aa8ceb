/*
 * Serializable Gson model of a file entry: id, name, MIME type, download and UI URLs, plus
 * optional creation date, size, owner, school, metadata list and an image flag. Status starts as
 * "default", and setStatus returns this so that calls can be chained.
 */
package app.model2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FileInfo implements Serializable {

    @SerializedName("fileID")
    private String fileId;

    @SerializedName("filename")
    private String filename;

    @SerializedName("mimetype")
    private String mimetype;

    /**
     * The initializer runs only when a constructor runs; when Gson builds an object without
     * calling one, it skips the initializer, and status stays null unless the JSON supplies it.
     */
    @SerializedName("status")
    private String status = "default";

    @SerializedName("urlDownload")
    private String downloadUrl;

    @SerializedName("urlUI")
    private String uiUrl;

    @SerializedName("createDate")
    private Date createDate;

    @SerializedName("fileSize")
    private int fileSize;

    @SerializedName("username")
    private String username;

    @SerializedName("school")
    private String school;

    @SerializedName("metaData")
    private List<MetaDataEntry> metaData;

    @SerializedName("image")
    private boolean image;

    /**
     * The short form leaves the date, owner, school, metadata and MIME type null, the size 0 and
     * the image flag false.
     */
    public FileInfo(String fileId, String filename, String downloadUrl, String uiUrl) {
        this.fileId = fileId;
        this.filename = filename;
        this.downloadUrl = downloadUrl;
        this.uiUrl = uiUrl;
    }

    public FileInfo(String fileId, String filename, String downloadUrl, String uiUrl,
                    Date createDate, int fileSize, String username, String school,
                    List<MetaDataEntry> metaData, boolean image, String mimetype) {
        this.fileId = fileId;
        this.filename = filename;
        this.downloadUrl = downloadUrl;
        this.uiUrl = uiUrl;
        this.createDate = createDate;
        this.fileSize = fileSize;
        this.username = username;
        this.school = school;
        this.metaData = metaData;
        this.image = image;
        this.mimetype = mimetype;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getStatus() {
        return status;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUiUrl() {
        return uiUrl;
    }

    /**
     * Changes this object in place and returns it.
     */
    public FileInfo setStatus(String status) {
        this.status = status;
        return this;
    }
}
