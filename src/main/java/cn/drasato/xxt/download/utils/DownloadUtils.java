/*
 * Sends download commands to the app's download service. Each method builds an intent with the
 * service action, pins it to this app's package and stores a command code under "type". Per-item
 * commands also put the video MD5 or file URL under "url", then the method calls startService.
 * Only the delete for a study entry also removes the stored file directly before it sends its
 * command.
 */
package cn.drasato.xxt.download.utils;

import android.content.Context;
import android.content.Intent;

import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.services.DownloadManager;
import cn.drasato.xxt.download.services.DownloadService;

/**   
 * 类描述：下载   
 */
public class DownloadUtils {

	/**
	 * 加入下载
	 * @param context
	 * @param study   
	 */
	public static void AddDownload(Context context, StudyCenter study) {
		
		Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
		// Restricting the intent to this package keeps it inside the app and avoids the exception
		// newer Android versions throw when startService gets an implicit intent.
		it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_ADD);
        it.putExtra("url", study.getVideoMd5());
        // Only the add command carries "ext", the whole study entry as JSON text, so the service
        // gets the entry's data along with its MD5 key.
        it.putExtra("ext", study.entityToJSon().toString());
        context.startService(it);
	}
	
	public static void PauseDownload(Context context, String md5) {
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_PAUSE);
        it.putExtra("url", md5);
        context.startService(it);
    }
	
    public static void ContinueDownload(Context context, String md5) {
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_CONTINUE);
        it.putExtra("url", md5);
        context.startService(it);
    }

    public static void ClickDownload(Context context, String md5) {
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_CLICK);
        it.putExtra("url", md5);
        context.startService(it);
    }
    
    /**
     * Start and stop carry no "url", so they address the service as a whole rather than a single
     * item.
     */
    public static void StartDownload(Context context) {
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_START);
        context.startService(it);
    }

    public static void StopDownload(Context context) {
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_STOP);
        context.startService(it);
    }
	
	/**
	 * 删除离线清单
	 * @param context
	 * @param study   
	 */
	public static void DeleteDownload(Context context, StudyCenter study) {
        
        // The file is removed here, before the service is told, using the same MD5 that is sent as
        // "url".
        DownloadManager.deleteFile(study.getVideoMd5());		
        
        Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
        it.setPackage(context.getPackageName());
        it.putExtra("type", DownloadService.TYPE_DELETE);
        it.putExtra("url", study.getVideoMd5());
        context.startService(it);
    }
	
	/**
	 * 删除离线清单
	 * @param context
	 * @param fileEntity   
	 */
	public static void DeleteDownload(Context context, OffLineFileEntity fileEntity) {
      
      // Unlike the study overload, this one sends the entity's URL as the key and removes no file
      // itself.
      Intent it = new Intent("com.xdf.xxt.download.services.IDownloadService");
      it.setPackage(context.getPackageName());
      it.putExtra("type", DownloadService.TYPE_DELETE);
      it.putExtra("url", fileEntity.getUrl());
      context.startService(it);
  }
}
