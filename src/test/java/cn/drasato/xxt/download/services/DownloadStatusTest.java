/*
 * Checks that DownloadStatus.valueOf(int) returns each constant for its own ordinal, and returns
 * Error for out-of-range values: -1 and values().length.
 */
package cn.drasato.xxt.download.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 离线记录里保存的状态值 */
public class DownloadStatusTest {

    @Test
    public void aStoredOrdinalGivesItsStatusAndAnUnknownValueIsAnError() {
        for (DownloadStatus status : DownloadStatus.values()) {
            assertEquals(status, DownloadStatus.valueOf(status.ordinal()));
        }
        assertEquals(DownloadStatus.Error, DownloadStatus.valueOf(-1));
        assertEquals(DownloadStatus.Error, DownloadStatus.valueOf(DownloadStatus.values().length));
    }
}
