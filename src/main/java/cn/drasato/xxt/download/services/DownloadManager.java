/*
 * Runs offline downloads one at a time on a single background thread, storing state in
 * OffLineFileEntity rows keyed by URL and broadcasting each change within the app's own package.
 * Every public operation is synchronized on the singleton and changes a row's status. Most then
 * call schedule, which starts a worker thread only when none is running. The worker repeatedly
 * takes the oldest Wating row through next, marks it Downloading and records it in current.
 * download then streams the data into a .download temp file, resuming with a Range header.
 * Pausing, stopping or deleting the running URL sets the volatile cancelled flag, which download
 * checks between reads and before each database write.
 */
package cn.drasato.xxt.download.services;

import android.content.Context;
import android.content.Intent;

import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.db.OffLineFileEntityDao;
import cn.drasato.xxt.download.utils.StorageUtils;
import cn.drasato.xxt.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * 下载管理：离线视频的下载队列，一次下载一个；状态保存在 OffLineFileEntity 表中，
 * 进度以广播 cn.drasato.xxt.download 发出
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /** 未下载完的临时文件的后缀（与下载完成的文件放在同一目录） */
    public static final String TEMP_SUFFIX = ".download";

    /** 下载广播的 action */
    public static final String ACTION_DOWNLOAD = "cn.drasato.xxt.download";

    /** 广播类型：进度 */
    public static final int TYPE_PROCESS = 0;
    /** 广播类型：下载完成 */
    public static final int TYPE_COMPLETE = 1;
    /** 广播类型：已暂停 */
    public static final int TYPE_STOP = 3;
    /** 广播类型：已加入下载 */
    public static final int TYPE_ADD = 6;
    /** 广播类型：等待下载 */
    public static final int TYPE_WAIT = 8;
    /** 广播类型：下载出错 */
    public static final int TYPE_ERROR = 9;
    /** 广播类型：开始下载 */
    public static final int TYPE_DOWNLOADING = 11;

    /** 两次进度广播的最小间隔（毫秒） */
    private static final long PROCESS_INTERVAL = 500;

    /**
     * Created lazily under the class lock by getInstance and then shared by every caller.
     */
    private static DownloadManager instance;

    private final Context context;
    /** 下载线程，队列空时结束 */
    private Thread worker;
    /** 正在下载的地址 */
    private String current;
    /** 正在进行的下载已被暂停或删除 */
    private volatile boolean cancelled;

    private DownloadManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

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
            // On a malformed URL, nothing is deleted and the method returns quietly.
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

    private OffLineFileEntityDao dao() {
        return DBUtils.getOffLineFileEntityDao(context);
    }

    /**
     * 加入下载：记录一条未完成的下载（已有该地址的记录时不再加入），然后排队下载
     * @param url 视频地址
     * @param ext 视频信息（StudyCenter 的 JSON）
     */
    public synchronized void addTask(String url, String ext) {
        // url is the primary key, so adding a URL that already has a row, finished or not, does
        // nothing and sends no broadcast.
        if (url == null || dao().load(url) != null) {
            return;
        }
        String fileName;
        try {
            fileName = new File(new URL(url).getFile()).getName();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        File file = new File(StorageUtils.FILE_ROOT, fileName);
        // The new row starts Wating, not completed, with zero sizes; its time is now, so
        // unfinished() lists it after every older row.
        OffLineFileEntity entity = new OffLineFileEntity(url, file.getPath(), file.getPath() + TEMP_SUFFIX, 0L,
                DownloadStatus.Wating.ordinal(), false, 0L, ext, System.currentTimeMillis());
        dao().insert(entity);
        // TYPE_ADD goes out before schedule, so receivers see the addition before any
        // TYPE_DOWNLOADING for it.
        send(TYPE_ADD, url);
        schedule();
    }

    /**
     * 开始下载队列：上次未下载完就中断的下载重新排队
     */
    public synchronized void startManage() {
        for (OffLineFileEntity entity : unfinished()) {
            // A Downloading row that is not current was left over from a run that ended
            // mid-download; it is put back to Wating so next can pick it up again, while the
            // running download is left alone.
            if (entity.getStatus() != null && entity.getStatus() == DownloadStatus.Downloading.ordinal()
                    && !entity.getUrl().equals(current)) {
                entity.setStatus(DownloadStatus.Wating.ordinal());
                dao().update(entity);
                send(TYPE_WAIT, entity.getUrl());
            }
        }
        schedule();
    }

    /**
     * 停止全部下载
     */
    public synchronized void stopManage() {
        // Only the flag is set here; the worker ends the running download and, because every
        // Wating row is also marked Stop below, next finds nothing and the thread ends.
        if (current != null) {
            cancelled = true;
        }
        for (OffLineFileEntity entity : unfinished()) {
            // A null status is passed to DownloadStatus.valueOf as -1.
            DownloadStatus status = DownloadStatus.valueOf(entity.getStatus() == null ? -1 : entity.getStatus());
            if (status == DownloadStatus.Downloading || status == DownloadStatus.Wating) {
                entity.setStatus(DownloadStatus.Stop.ordinal());
                dao().update(entity);
                send(TYPE_STOP, entity.getUrl());
            }
        }
    }

    /**
     * 暂停一个下载
     * @param url
     */
    public synchronized void pauseTask(String url) {
        OffLineFileEntity entity = url == null ? null : dao().load(url);
        // Unknown URLs and completed downloads are ignored.
        if (entity == null || Boolean.TRUE.equals(entity.getCompleted())) {
            return;
        }
        // Only the running download needs the flag; a Wating row just becomes Stop, and next skips
        // it because it only takes Wating rows.
        if (url.equals(current)) {
            cancelled = true;
        }
        entity.setStatus(DownloadStatus.Stop.ordinal());
        dao().update(entity);
        send(TYPE_STOP, url);
    }

    /**
     * 继续一个已暂停或出错的下载
     * @param url
     */
    public synchronized void continueTask(String url) {
        OffLineFileEntity entity = url == null ? null : dao().load(url);
        if (entity == null || Boolean.TRUE.equals(entity.getCompleted())) {
            return;
        }
        DownloadStatus status = DownloadStatus.valueOf(entity.getStatus() == null ? -1 : entity.getStatus());
        // Rows that are already queued or running are left as they are, so a repeated call sends
        // no duplicate TYPE_WAIT.
        if (status == DownloadStatus.Downloading || status == DownloadStatus.Wating) {
            return;
        }
        entity.setStatus(DownloadStatus.Wating.ordinal());
        dao().update(entity);
        send(TYPE_WAIT, url);
        schedule();
    }

    /**
     * 点击一个下载：下载中或等待中的暂停，其余的继续
     * @param url
     */
    public synchronized void clickTask(String url) {
        OffLineFileEntity entity = url == null ? null : dao().load(url);
        if (entity == null) {
            return;
        }
        DownloadStatus status = DownloadStatus.valueOf(entity.getStatus() == null ? -1 : entity.getStatus());
        // Statuses other than Downloading and Wating go to continueTask, which still ignores
        // completed rows.
        if (status == DownloadStatus.Downloading || status == DownloadStatus.Wating) {
            pauseTask(url);
        } else {
            continueTask(url);
        }
    }

    /**
     * 删除一个下载：停止下载，删除记录、文件和临时文件
     * @param url
     */
    public synchronized void deleteTask(String url) {
        if (url == null) {
            return;
        }
        if (url.equals(current)) {
            cancelled = true;
        }
        // cancelled is set under the same lock that download takes before its database writes, so
        // the worker cannot write the deleted row back afterwards.
        dao().deleteByKey(url);
        deleteFile(url);
    }

    /** 未完成的下载，先加入的在前 */
    private List<OffLineFileEntity> unfinished() {
        // Only rows with completed false are returned, ordered by time ascending, so the queue is
        // first in, first out.
        return dao().queryBuilder().where(OffLineFileEntityDao.Properties.Completed.eq(false))
                .orderAsc(OffLineFileEntityDao.Properties.Time).build().list();
    }

    /** 没有下载线程时开一个，依次下载等待中的下载 */
    private synchronized void schedule() {
        // A running worker re-queries in next after every download, so rows queued now are picked
        // up without a second thread.
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                OffLineFileEntity entity;
                // next sets worker to null under the lock at the moment it returns null, so a
                // schedule call after that point always starts a fresh thread.
                while ((entity = next()) != null) {
                    download(entity);
                }
            }
        }, TAG);
        worker.start();
    }

    /** 取下一个等待中的下载并标为下载中；没有时结束下载线程 */
    private synchronized OffLineFileEntity next() {
        // current is cleared first, so between downloads and after the queue empties, no URL
        // counts as running.
        current = null;
        for (OffLineFileEntity entity : unfinished()) {
            if (entity.getStatus() != null && entity.getStatus() == DownloadStatus.Wating.ordinal()) {
                current = entity.getUrl();
                // cancelled is reset only when a new download starts, so a cancel aimed at the
                // previous download does not carry over to this one.
                cancelled = false;
                entity.setStatus(DownloadStatus.Downloading.ordinal());
                dao().update(entity);
                send(TYPE_DOWNLOADING, current);
                return entity;
            }
        }
        worker = null;
        return null;
    }

    /** 下载一个地址到临时文件（接着已下载的部分），完成后改名为正式文件 */
    private void download(OffLineFileEntity entity) {
        String url = entity.getUrl();
        File file = new File(entity.getFile());
        File temp = new File(entity.getTempfile());
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The target directory is created so that FileOutputStream can open the temp file
            // inside it.
            file.getParentFile().mkdirs();
            // The existing temp length is the resume offset; for example, 1048576 bytes already
            // saved gives the header "bytes=1048576-".
            long done = temp.exists() ? temp.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // A 200 response means the server sent the whole body despite the Range, so the offset
            // drops to 0 and the temp file is overwritten. A 206 keeps the offset, and any other
            // code counts as an error.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            int length = conn.getContentLength();
            // getContentLength is -1 when unknown, which gives total 0. Otherwise the remaining
            // length is added to the offset; for example, offset 1048576 plus 4194304 gives a
            // total of 5242880.
            long total = length < 0 ? 0 : done + length;
            // Checking the flag, saving the sizes and opening the file happen under the lock, so a
            // pause or delete cannot slip in between.
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                entity.setTotalSize(total);
                entity.setPreviousFileSize(done);
                dao().update(entity);
                // The file is appended to only when resuming; otherwise it is truncated.
                out = new FileOutputStream(temp, done > 0);
            }
            in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            long lastTime = System.currentTimeMillis();
            long lastSize = done;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // On cancel, the temp file is left in place, so a later continueTask resumes from
                // its length.
                if (cancelled) {
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastTime >= PROCESS_INTERVAL) {
                    // Speed in KB/s is the bytes since the last report times 1000, divided by the
                    // elapsed milliseconds, divided by 1024; for example, 524288 bytes in 500 ms
                    // gives 1024. The elapsed time is at least 500, so there is no division by
                    // zero.
                    long speed = (done - lastSize) * 1000 / (now - lastTime) / 1024;
                    synchronized (this) {
                        if (cancelled) {
                            return;
                        }
                        // previousFileSize is saved at most every 500 ms; resuming uses the temp
                        // file's real length instead.
                        entity.setPreviousFileSize(done);
                        dao().update(entity);
                    }
                    sendProcess(url, speed, done, total);
                    lastTime = now;
                    lastSize = done;
                }
            }
            // The stream is closed before renaming so that every written byte is in the file, and
            // it is set to null so finally does not close it twice.
            out.close();
            out = null;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                // A file already at the final path is replaced by the new download.
                if (file.exists()) {
                    file.delete();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("rename " + temp + " failed");
                }
                // When the server gave no length, the bytes actually received become the stored
                // total.
                entity.setTotalSize(total == 0 ? done : total);
                entity.setPreviousFileSize(done);
                entity.setStatus(DownloadStatus.Complete.ordinal());
                entity.setCompleted(true);
                dao().update(entity);
            }
            // A final progress report with speed 0 and done equal to total comes just before
            // TYPE_COMPLETE.
            sendProcess(url, 0, done, total == 0 ? done : total);
            send(TYPE_COMPLETE, url);
        } catch (Exception e) {
            LogUtils.e(TAG, "download " + url + ": " + e);
            synchronized (this) {
                // Failures after a cancel do not mark the row Error, so a paused, stopped or
                // deleted row keeps the state set by that call.
                if (!cancelled) {
                    entity.setStatus(DownloadStatus.Error.ordinal());
                    dao().update(entity);
                    send(TYPE_ERROR, url);
                }
            }
        } finally {
            // finally also runs after the early returns on cancel, so the streams and connection
            // are released on every path.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void send(int type, String url) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        context.sendBroadcast(intent);
    }

    /** 进度广播：速度（KB/s）、已下载和总大小（字节） */
    private void sendProcess(String url, long speed, long download, long total) {
        // Progress extras carry the speed in KB/s and the downloaded and total sizes in bytes,
        // under the keys process_speed, size_download and size_total.
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", TYPE_PROCESS);
        intent.putExtra("url", url);
        intent.putExtra("process_speed", speed);
        intent.putExtra("size_download", download);
        intent.putExtra("size_total", total);
        context.sendBroadcast(intent);
    }
}
