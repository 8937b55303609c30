/*
 * One image's id, thumbnail and full paths, plus a selection flag starting false.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

public class ImageItem  implements Serializable{
	public String imageId;  
	public String thumbnailPath;  
	public String imagePath;  
	public boolean isSelected = false;  
}
