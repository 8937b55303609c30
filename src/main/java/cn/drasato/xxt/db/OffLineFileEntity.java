package cn.drasato.xxt.db;

/**
 * Entity mapped to table OFF_LINE_FILE_ENTITY: one offline video download, keyed by its url.
 */
public class OffLineFileEntity {

    /** Not-null value. */
    private String url;
    /** Not-null value. */
    private String file;
    /** Not-null value. */
    private String tempfile;
    /**
     * Bytes. Stays 0 while the server sends no length, and is set to the received size on
     * completion.
     */
    private Long totalSize;
    /**
     * DownloadStatus ordinal. Reordering that enum changes the meaning of saved rows.
     */
    private Integer status;
    /**
     * True only after the temp file was renamed. Rows with null here do not match the unfinished
     * query.
     */
    private Boolean completed;
    /**
     * Bytes written so far, saved at most every 500 ms while downloading.
     */
    private Long previousFileSize;
    /**
     * JSON passed to addTask, stored as given.
     */
    private String ext;
    /**
     * Milliseconds when added; orders the download queue.
     */
    private Long time;

    public OffLineFileEntity() {
    }

    /**
     * DownloadManager calls this positionally, so the argument order must not change.
     */
    public OffLineFileEntity(String url, String file, String tempfile, Long totalSize, Integer status, Boolean completed, Long previousFileSize, String ext, Long time) {
        this.url = url;
        this.file = file;
        this.tempfile = tempfile;
        this.totalSize = totalSize;
        this.status = status;
        this.completed = completed;
        this.previousFileSize = previousFileSize;
        this.ext = ext;
        this.time = time;
    }

    /** Not-null value. */
    public String getUrl() {
        return url;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUrl(String url) {
        this.url = url;
    }

    /** Not-null value. */
    public String getFile() {
        return file;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFile(String file) {
        this.file = file;
    }

    /** Not-null value. */
    public String getTempfile() {
        return tempfile;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTempfile(String tempfile) {
        this.tempfile = tempfile;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Long getPreviousFileSize() {
        return previousFileSize;
    }

    public void setPreviousFileSize(Long previousFileSize) {
        this.previousFileSize = previousFileSize;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

}
