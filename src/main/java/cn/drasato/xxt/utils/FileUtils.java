/*
 * Creates files by path, making any missing parent folders, and copies an input stream into such a
 * file in 4 KB chunks. The copy returns null when it fails.
 */
package cn.drasato.xxt.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public static File creatSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		// An existing file is returned as it is, without being created again.
		if (!file.exists()) {
			file.createNewFile();
			file = new File(fileName);
		}
		return file;
	}

	// 根据文件地址看文件是否存在
	public static boolean isFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * 将输入流写入sd卡
	 */
	public static File write2SDFromInput(String path, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			file = creatSDFile(path);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];// 每次最多读取4K
			int c = 0;
			// The loop stops at the end of the stream, when read returns -1. The input stream is
			// never closed here, so the caller still owns it.
			while ((c = input.read(buffer)) > 0) {
				output.write(buffer, 0, c);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				// If creating the file threw, output is still null and this close fails; the inner
				// catch absorbs that.
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// null when the file could not be created or the copy failed part way.
		return file;
	}
}
