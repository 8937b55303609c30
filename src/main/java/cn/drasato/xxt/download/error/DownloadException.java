package cn.drasato.xxt.download.error;

/**
 * Base exception of the download engine.
 */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Message only; no cause is attached.
     */
    public DownloadException(String desc) {
        super(desc);
    }

}
