/*
 * Builds the HTTP client that CommonInterfaceService uses: request timeouts, a pooled connection
 * manager with per-route and total limits, and a socket registry for http and https. When both
 * p12path and p12pwd are set, https connections present the client certificate from that PKCS12
 * file; otherwise the JVM's default SSL context is used. Set values through the setters before
 * getObject is called, because each call builds a fresh client from the current values.
 */
package bap.plugins.weixin.service;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@Component("httpClientFactory")
public class HttpClientFactoryBean implements FactoryBean<CloseableHttpClient> {

    /**
     * Timeouts are in milliseconds; a value of zero or less skips the setting and leaves the
     * HttpClient default in place.
     */
    private int connectTimeout = 30000;
    private int connectRequestTimeout = 20000;
    private int socketTimeout = 20000;
    /**
     * Allows at most 20 pooled connections to one route and 100 in all; zero or less keeps the
     * pool's own defaults.
     */
    private int maxPerRoute = 20;
    private int maxTotal = 100;
    /**
     * Classpath path of the PKCS12 file and, below it, its password; both must be non-blank to
     * load the client certificate.
     */
    private String p12path;
    private String p12pwd;

    @Override
    public CloseableHttpClient getObject() throws Exception {
        RequestConfig.Builder builder = RequestConfig.custom();
        if (connectTimeout > 0) {
            builder.setConnectTimeout(connectTimeout);
        }
        if (connectRequestTimeout > 0) {
            builder.setConnectionRequestTimeout(connectRequestTimeout);
        }
        if (socketTimeout > 0) {
            builder.setSocketTimeout(socketTimeout);
        }

        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        registryBuilder.register("http", new PlainConnectionSocketFactory());

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        if (StringUtils.isNotBlank(p12path) && StringUtils.isNotBlank(p12pwd)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream fileInputStream = null;
            try {
                // Class.getResourceAsStream resolves a path without a leading slash relative to
                // this class's package.
                fileInputStream = HttpClientFactoryBean.class.getResourceAsStream(p12path);
                keyStore.load(fileInputStream, p12pwd.toCharArray());
            } finally {
                fileInputStream.close();
            }
            // The same password unlocks both the store and its private key. No trust material is
            // loaded, so server certificates are checked against the JVM default trust.
            SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, p12pwd.toCharArray())
                    .build();

            // Null protocols and cipher suites keep the JVM defaults; hostnames are checked with
            // the browser-compatible verifier.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslContext, null, null,
                    SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registryBuilder.register("https", sslsf);
            httpClientBuilder.setSSLSocketFactory(sslsf);
        } else {
            // Without a certificate, https uses the default SSL context and the library's default
            // hostname verifier.
            SSLContext sslContext = SSLContext.getDefault();
            SSLConnectionSocketFactory sslsf =
                    new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            registryBuilder.register("https", sslsf);
        }

        Registry<ConnectionSocketFactory> registry = registryBuilder.build();

        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(registry);
        if (maxPerRoute > 0) {
            connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        }
        if (maxTotal > 0) {
            connectionManager.setMaxTotal(maxTotal);
        }
        httpClientBuilder.setConnectionManager(connectionManager);
        httpClientBuilder.setDefaultRequestConfig(builder.build());
        return httpClientBuilder.build();
    }

    public Class<?> getObjectType() {
        return CloseableHttpClient.class;
    }

    /**
     * Tells Spring to cache one client for this factory; direct getObject calls do not go through
     * that cache.
     */
    public boolean isSingleton() {
        return true;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setConnectRequestTimeout(int connectRequestTimeout) {
        this.connectRequestTimeout = connectRequestTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public void setP12path(String p12path) {
        this.p12path = p12path;
    }

    public void setP12pwd(String p12pwd) {
        this.p12pwd = p12pwd;
    }
}
