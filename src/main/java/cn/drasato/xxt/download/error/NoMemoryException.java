/*
 * DownloadException subtype that only forwards its description to the parent constructor.
 */
package cn.drasato.xxt.download.error;

public class NoMemoryException extends DownloadException {
    private static final long serialVersionUID = 1L;

    public NoMemoryException(String desc) {
        super(desc);
    }

}
