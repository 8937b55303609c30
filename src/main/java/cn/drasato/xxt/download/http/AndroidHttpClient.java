/*
 * Wraps an Apache HttpClient built with a given User-Agent and a single-connection manager that
 * knows only the http scheme. execute passes GET requests straight to the client, and close
 * releases it.
 */
package cn.drasato.xxt.download.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * HTTP 客户端（带 User-Agent），与 android.net.http.AndroidHttpClient 同样的用法。
 * 只注册了 http：Android 自带的旧版 org.apache.http.conn.ssl 类与 httpclient 4.5 的
 * SSLConnectionSocketFactory 不兼容，所以不用它的默认（含 https 的）连接管理器。
 */
public class AndroidHttpClient {

    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // The basic manager holds one connection at a time, so each response must be consumed or
        // released before the next execute. An https URL is rejected because no socket factory is
        // registered for that scheme.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setConnectionManager(connectionManager)
                .build());
    }

    public HttpResponse execute(HttpGet request) throws IOException {
        return client.execute(request);
    }

    /**
     * Once closed, the wrapped client cannot execute further requests, so a new instance is
     * needed.
     */
    public void close() throws IOException {
        client.close();
    }
}
