package cn.drasato.xxt.download.services;

import cn.drasato.xxt.download.utils.StorageUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载管理
 */
public class DownloadManager {

    /** 未下载完的临时文件的后缀（与下载完成的文件放在同一目录） */
    public static final String TEMP_SUFFIX = ".download";

    /**
     * 删除该地址对应的本地文件（StorageUtils.FILE_ROOT 下以地址末段命名）及其临时文件
     * @param url
     */
    public static void deleteFile(String url) {
        String fileName;
        try {
            fileName = new File(new URL(url).getFile()).getName();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        File file = new File(StorageUtils.FILE_ROOT, fileName);
        if (file.exists()) {
            file.delete();
        }
        File tempFile = new File(StorageUtils.FILE_ROOT, fileName + TEMP_SUFFIX);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }
}
