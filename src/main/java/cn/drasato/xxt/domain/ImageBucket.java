/*
 * Named group of ImageItem entries; count is kept apart from imageList's size.
 */
package cn.drasato.xxt.domain;

import java.util.List;

public class ImageBucket {
	public int count = 0;  
	public String bucketName;  
	public List<ImageItem> imageList;  
}
