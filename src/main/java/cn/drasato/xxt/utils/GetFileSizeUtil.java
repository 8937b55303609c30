/*
 * Formats a file's length in binary units (steps of 1024), with one decimal place above bytes; the
 * lazily created singleton holds no state.
 */
package cn.drasato.xxt.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小
 */
public class GetFileSizeUtil {

    private static GetFileSizeUtil instance;

    public static synchronized GetFileSizeUtil getInstance() {
        if (instance == null) {
            instance = new GetFileSizeUtil();
        }
        return instance;
    }

    /**
     * 文件大小的显示文字，如 "512B"、"2.5K"、"1.2M"、"1.0G"
     */
    public String getFileSize(File file) {
        // A missing file has length 0 and shows "0B".
        long size = file.length();
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // E.g. 2560 bytes gives "2.5K" and 1,572,864 bytes falls through to "1.5M".
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }
}
