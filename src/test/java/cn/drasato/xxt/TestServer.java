package cn.drasato.xxt;

import java.io.IOException;

import schoolserver.SchoolServer;

/**
 * 测试用：启动学校服务器替身（每个 JVM 一次，127.0.0.1 上的空闲端口），并在 URL 类加载之前把
 * 系统属性 xxt.server 指向它。测试在 @Before 里调用 reset()，让服务器回到种子数据。
 */
public final class TestServer {

    private static SchoolServer server;

    private TestServer() {
    }

    /** 启动（已启动时直接返回），须在应用首次用到 URL 之前调用 */
    public static synchronized SchoolServer start() {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port, so the base address differs between
                // runs.
                server = SchoolServer.start("127.0.0.1", 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first start. Later calls keep the same server and property.
            System.setProperty("xxt.server", server.getBase());
        }
        // URL's constants are fixed when the class loads; loaded before the property was set,
        // they would point at the real host.
        if (!URL.LOGIN.startsWith(server.getBase())) {
            throw new IllegalStateException("URL was loaded before xxt.server was set: " + URL.LOGIN);
        }
        return server;
    }

    /** 启动并回到种子数据 */
    public static SchoolServer reset() {
        SchoolServer s = start();
        // Data goes back to seed; the server and its port stay the same.
        s.reset();
        return s;
    }
}
