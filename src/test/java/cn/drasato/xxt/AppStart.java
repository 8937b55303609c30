/*
 * Drives the app screen by screen under Robolectric. It starts the local school server, launches
 * WelcomeAct, and then loops: it drains the main looper, prints the current screen's class name
 * and saves its decor view as a numbered PNG. It then polls for the next activity intent the app
 * asked for and launches it. The loop ends when no request arrives within about ten seconds of
 * polling.
 */
package cn.drasato.xxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.drasato.xxt.activity.WelcomeAct;

/**
 * 启动应用（README 的启动命令）：在 127.0.0.1 上启动学校服务器替身，把 xxt.server 指向它，
 * 启动入口界面 WelcomeAct，然后只做 Android 系统的那一份：应用要求启动哪个界面就启动哪个，
 * 打印每个界面的名字，并把它的画面存为 target/screens/ 下的 PNG。应用不再要求新界面时结束。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The server must be started before anything touches the URL class, because start() throws
        // once URL's constants point somewhere else.
        System.out.println("server: " + TestServer.start().getBase());
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = TestApp.launch(WelcomeAct.class, new Intent());
        for (int n = 1; screen != null; n++) {
            // Runs queued main-thread work so the screen has applied its pending updates before it
            // is printed and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen " + n + ": " + screen.getClass().getSimpleName());
            // The file name is the step number plus the simple class name, for example
            // "3-WelcomeAct.png" for a third screen of that class. FileOutputStream truncates, so
            // a rerun overwrites the earlier file.
            save(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
            // 等应用要求下一个界面：让时钟走，等网络应答，最多 10 秒
            Intent next = null;
            // The loop runs at most 100 rounds. Each round advances the paused looper clock by 100
            // ms and also sleeps 100 ms of real time, so background network threads can deliver
            // replies that post follow-up work.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                next = TestApp.nextIntent();
            }
            // A null here ends the outer loop, whose condition is screen != null.
            screen = next == null ? null : TestApp.start(next);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already have a nonzero laid-out size, because Bitmap.createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
