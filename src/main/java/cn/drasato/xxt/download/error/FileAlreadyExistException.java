/*
 * Download error subtype that only passes its description to DownloadException.
 */
package cn.drasato.xxt.download.error;

public class FileAlreadyExistException extends DownloadException {
    private static final long serialVersionUID = 1L;

    public FileAlreadyExistException(String desc) {
        super(desc);
    }

}
