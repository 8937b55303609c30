/*
 * Reads a stream to its end in 4 KB chunks, then decodes the collected bytes in the given charset.
 */
package cn.drasato.xxt.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtil {

	/**
	 * 按给定字符集把输入流读成字符串
	 */
	public static String InputStreamTOString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Decoding all bytes at once keeps multi-byte characters that were split across chunks
		// intact; the stream is left open.
		return new String(out.toByteArray(), charset);
	}
}
