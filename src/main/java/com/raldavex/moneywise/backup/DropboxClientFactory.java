/*
 * Builds and keeps one static Dropbox API client, which the rest of the app fetches with
 * getClient. init must run before getClient returns anything but null, and clear drops the client
 * again so hasClientBeenInitialized reports false. In the redirected mode, init puts the hostname
 * check and the socket factory from trusting into a StandardHttpRequestor. It then wraps that
 * requestor in one that rewrites every URL to carry the port, and points all four SDK hosts at the
 * bare host name.
 */
package com.raldavex.moneywise.backup;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds the Dropbox client of the signed-in user. With the system property dropbox.host
 * ("host:port") the client talks to that server instead, trusting the certificate in the file
 * named by dropbox.cert (PEM or DER); without it, to Dropbox.
 */
public class DropboxClientFactory {

    private static final String CLIENT_ID = "MoneyWise";
    /**
     * Shared by all callers: null until init and after clear, and replaced on each init.
     */
    private static DbxClientV2 client;

    public static void init(String accessToken) {
        String host = System.getProperty("dropbox.host");
        if (host == null) {
            // Default requestor and default Dropbox hosts, so neither dropbox.cert nor URL
            // rewriting is used.
            client = new DbxClientV2(new DbxRequestConfig(CLIENT_ID), accessToken);
            return;
        }
        // The SDK builds https://NAME/... without a port, so the requestor puts it into each URL
        final String name = host.split(":")[0];
        final String base = "https://" + name + "/";
        final String hostBase = "https://" + host + "/";
        // dropbox.cert must name a readable certificate file whenever dropbox.host is set;
        // otherwise init fails with an unchecked exception.
        final SSLSocketFactory sslSocketFactory = trusting(System.getProperty("dropbox.cert"));
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Accepts the connection only when the requested host matches name, ignoring case;
                // the session is not inspected.
                return hostname.equalsIgnoreCase(name);
            }
        };
        final StandardHttpRequestor standard = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected void configureConnection(HttpsURLConnection connection) {
                connection.setSSLSocketFactory(sslSocketFactory);
                connection.setHostnameVerifier(hostnameVerifier);
            }
        };
        HttpRequestor requestor = new HttpRequestor() {
            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                // replace swaps every occurrence of base in the URL, so the port is added before
                // the request reaches the standard requestor.
                return standard.doGet(url.replace(base, hostBase), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return standard.startPost(url.replace(base, hostBase), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return standard.startPut(url.replace(base, hostBase), headers);
            }
        };
        DbxRequestConfig config = DbxRequestConfig.newBuilder(CLIENT_ID).withHttpRequestor(requestor).build();
        // The same host name serves as API, content, web and notify host, so every URL the SDK
        // builds starts with base and gets rewritten.
        client = new DbxClientV2(config, accessToken, new DbxHost(name, name, name, name));
    }

    /** Sockets that trust only the certificate in the file. */
    private static SSLSocketFactory trusting(String certFile) {
        try (InputStream in = new FileInputStream(certFile)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store; setting an entry before any load would
            // throw.
            keyStore.load(null, null);
            // CertificateFactory reads one X.509 certificate from the stream, in DER or PEM form.
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so the client presents no certificate of its own; the null random
            // source means the default one.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            // Checked failures become unchecked so init needs no throws clause; the message names
            // the file.
            throw new IllegalStateException("Cannot trust the certificate " + certFile, e);
        }
    }

    public static DbxClientV2 getClient() {
        return client;
    }

    /** Forgets the client of an unlinked account, so that the next request signs in again. */
    public static void clear() {
        client = null;
    }

    public static boolean hasClientBeenInitialized() {
        // True between init and clear.
        return client != null;
    }
}
