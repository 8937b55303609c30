/*
 * Download states stored by ordinal; valueOf(int) maps a saved number back to its state, and any
 * out-of-range number, such as -1 or 5, gives Error.
 */
package cn.drasato.xxt.download.services;

/**
 * 下载状态；OffLineFileEntity.status 中保存的是它的序号（ordinal）
 */
public enum DownloadStatus {
    /**
     * Declaration order fixes each state's stored number, e.g. Wating is 1.
     */
    Downloading, Wating, Stop, Error, Complete;

    /**
     * 由保存的状态值取状态，未知的值视为 Error
     */
    public static DownloadStatus valueOf(int status) {
        DownloadStatus[] all = values();
        if (status >= 0 && status < all.length) {
            return all[status];
        }
        return Error;
    }
}
