/*
 * Turns each start command into a single call on the shared DownloadManager: the int extra "type"
 * picks the operation and the "url" extra names the task, with "ext" also passed for adds. Binding
 * is refused because onBind returns null, so commands arrive only through startService intents.
 */
package cn.drasato.xxt.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：接收 DownloadUtils 发来的命令（extra "type"），交给 DownloadManager 执行
 */
public class DownloadService extends Service {

    /** 加入下载（url、ext） */
    public static final int TYPE_ADD = 6;
    /** 开始下载队列 */
    public static final int TYPE_START = 2;
    /** 暂停（url） */
    public static final int TYPE_PAUSE = 3;
    /** 继续（url） */
    public static final int TYPE_CONTINUE = 5;
    /** 暂停或继续（url） */
    public static final int TYPE_CLICK = 10;
    /** 停止全部下载 */
    public static final int TYPE_STOP = 7;
    /** 删除（url） */
    public static final int TYPE_DELETE = 4;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so nothing is done.
        if (intent != null) {
            DownloadManager manager = DownloadManager.getInstance(this);
            String url = intent.getStringExtra("url");
            // A missing "type" (default -1) or an unknown value matches no case and is ignored;
            // "url" is read for every command, even those that don't use it.
            switch (intent.getIntExtra("type", -1)) {
            case TYPE_ADD:
                manager.addTask(url, intent.getStringExtra("ext"));
                break;
            case TYPE_START:
                manager.startManage();
                break;
            case TYPE_PAUSE:
                manager.pauseTask(url);
                break;
            case TYPE_CONTINUE:
                manager.continueTask(url);
                break;
            case TYPE_CLICK:
                manager.clickTask(url);
                break;
            case TYPE_STOP:
                manager.stopManage();
                break;
            case TYPE_DELETE:
                manager.deleteTask(url);
                break;
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command is sent.
        return START_NOT_STICKY;
    }
}
