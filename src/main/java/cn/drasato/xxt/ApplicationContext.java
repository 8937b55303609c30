/*
 * Sets up process-wide services once when the app process starts and keeps the Application object
 * reachable statically. getEaseId reads the stored user on every call instead of caching it, so it
 * follows logins and logouts.
 */
package cn.drasato.xxt;

import android.app.Application;

import cn.drasato.xxt.download.utils.StorageUtils;

import com.easemob.chat.EMChat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存全局实例，初始化缓存目录、图片加载器和环信 SDK
 */
public class ApplicationContext extends Application {

    private static ApplicationContext instance;

    /**
     * Returns null until onCreate has run.
     */
    public static ApplicationContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls below, so anything they reach through getInstance already
        // sees this object.
        instance = this;
        Constant.init(this);
        StorageUtils.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        EMChat.getInstance().init(this);
    }

    /**
     * 当前登录用户的环信 id（用户数据库以它命名）；没有登录用户时为 null
     */
    public String getEaseId() {
        XXTUser user = UserStoreUtil.getXXTUser(this);
        return user == null ? null : user.getEaseId();
    }
}
