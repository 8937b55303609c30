/*
 * Prefixes "th" to the file name within the same folder; e.g. "/a/b.jpg" gives "/a/thb.jpg".
 */
package cn.drasato.xxt.utils;

/**
 * 图片路径工具
 */
public class ImageUtils {

    /**
     * 图片的缩略图路径：同一目录下，文件名前加 "th"
     */
    public static String getThumbnailImagePath(String imagePath) {
        // With no "/", index is 0 and "th" goes at the very front.
        int index = imagePath.lastIndexOf("/") + 1;
        return imagePath.substring(0, index) + "th" + imagePath.substring(index);
    }
}
