/*
 * Holds one video's id, size, duration, title and file path in public fields.
 */
package cn.drasato.xxt.domain;

/**视频的实体
 *
 */
public class VideoEntity {
	public int ID; 
	public int size;
	public  int duration;/*时长*/
	public  String title;
	public String filePath;
}
