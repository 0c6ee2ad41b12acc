// Stand-in for the tracking web API used in tests and the start command. It runs two MockWebServers on
// 127.0.0.1 that act as the JVM's HTTP and HTTPS proxies (so every host the app names reaches them),
// answers by path from in-memory state seeded from stubs/server/seed.json, and lets tests read that state back.
package standin;

import com.squareup.okhttp.mockwebserver.MockWebServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in's handle. {@link #start()} loads the seed, starts both proxies and points the JVM's
 * proxy and trust-store properties at them; {@link #shutdown()} stops them and puts the proxy
 * properties back. Everything the app changes through the API can be read back here.
 */
public final class TrackingApi {

    /** The hosts the app calls, all over https; they go into the server certificate. */
    private static final String[] HTTPS_HOSTS = {"new.tracker.example", "new.tracking.example",
            "push.tracker.example", "api.alarms-service.example", "api.tracking-service.example"};

    private static final String[] PROXY_PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};

    /**
     * The certificate is made once per JVM and kept in files named by these properties, so that every
     * start (in any class loader) serves the same one: OkHttp 2 caches its default SSL socket factory.
     */
    private static final String PEM_PROPERTY = "standin.tls.pem";
    private static final String TRUST_PROPERTY = "standin.tls.trustStore";
    private static final String TRUST_PASSWORD = "standin";

    /** MockWebServer logs every request at INFO; held here so the quieter level sticks. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final Store store;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final Map<String, String> savedProperties = new LinkedHashMap<>();

    private TrackingApi(Store store) {
        this.store = store;
    }

    /** Loads the seed, starts the HTTP and HTTPS proxies on 127.0.0.1 and sets the JVM's properties. */
    public static TrackingApi start() {
        try {
            TrackingApi api = new TrackingApi(Store.load(Store.seedFile()));
            api.startServers();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException("Stand-in tracking API did not start", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Stand-in tracking API did not start", e);
        }
    }

    private void startServers() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = certificate();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        ApiDispatcher dispatcher = new ApiDispatcher(store);
        SERVER_LOG.setLevel(Level.WARNING);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        http.setDispatcher(dispatcher);
        http.setProtocolNegotiationEnabled(false);
        http.start(loopback, 0);

        https.setDispatcher(dispatcher);
        https.setProtocolNegotiationEnabled(false);
        https.useHttps(serverCertificates.sslSocketFactory(), true);
        try {
            https.start(loopback, 0);
        } catch (IOException e) {
            http.shutdown();
            throw e;
        }

        for (String name : PROXY_PROPERTIES) savedProperties.put(name, System.getProperty(name));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(https.getPort()));
        System.clearProperty("http.nonProxyHosts");  // the JVM's default spares only loopback names
    }

    /** Stops both proxies and puts the proxy properties back as they were before {@link #start()}. */
    public void shutdown() {
        try {
            http.shutdown();
        } catch (IOException ignored) {
            // already closed
        }
        try {
            https.shutdown();
        } catch (IOException ignored) {
            // already closed
        }
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        }
        savedProperties.clear();
    }

    // ---- what tests set ----

    /** Makes the user Pro (Version answers "PRO_2.0.1") or not ("NOR_2.0.1"). */
    public void setPaid(String login, boolean paid) {
        synchronized (store) {
            requireUser(login).paid = paid;
        }
    }

    /** Changes the asset's stored position; a null argument leaves that value as it is. */
    public void movePosition(String assetId, String lat, String lng, String speed, String positionTime) {
        synchronized (store) {
            Store.Asset a = store.assets.get(assetId);
            if (a == null) throw new IllegalArgumentException("No asset " + assetId);
            if (lat != null) a.position.put("lat", lat);
            if (lng != null) a.position.put("lng", lng);
            if (speed != null) a.position.put("speed", speed);
            if (positionTime != null) a.position.put("positionTime", positionTime);
        }
    }

    /** Hands the asset to the user, as when an asset is added to an account. */
    public void giveAsset(String assetId, String login) {
        synchronized (store) {
            Store.Asset a = store.assets.get(assetId);
            store.users.get(a.owner).assetIds.remove(assetId);
            requireUser(login).assetIds.add(assetId);
            a.owner = login;
        }
    }

    /** Removes the asset: positions no longer list it. */
    public void removeAsset(String assetId) {
        synchronized (store) {
            Store.Asset a = store.assets.remove(assetId);
            store.users.get(a.owner).assetIds.remove(assetId);
        }
    }

    /** The asset loses its fix: positions send lat and lng as JSON null. */
    public void loseFix(String assetId) {
        synchronized (store) {
            store.assets.get(assetId).position.put("lat", null);
            store.assets.get(assetId).position.put("lng", null);
        }
    }

    /** Requests whose path holds pathPart fail with that HTTP status, or with a dropped connection for 0; null ends it. */
    public void fail(String pathPart, int status) {
        synchronized (store) {
            store.failingPath = pathPart;
            store.failingStatus = status;
        }
    }

    // ---- what tests read back ----

    /** The user's stored password, or null for an unknown login. */
    public String password(String login) {
        synchronized (store) {
            Store.User u = store.userByLogin(login);
            return u == null ? null : u.password;
        }
    }

    /** The user's stored alarm mask (0 when none was set). */
    public long alarmMask(String login) {
        synchronized (store) {
            return requireUser(login).alarmMask;
        }
    }

    /** The device token stored by RefreshToken for that device id, or null. */
    public String deviceToken(String deviceId) {
        synchronized (store) {
            return store.deviceTokens.get(deviceId);
        }
    }

    /** The asset's 18 stored fields by name (id, imei, name, tag, icon, ... attr5), or null. */
    public Map<String, String> asset(String assetId) {
        synchronized (store) {
            Store.Asset a = store.assets.get(assetId);
            return a == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(a.fields));
        }
    }

    /**
     * The stored user, or null: login, password, code, userCode, firstName, surName, mobile, phone,
     * email, alarmMask, paid, deviceToken and majorToken (the last two from the latest Auth, else null).
     */
    public Map<String, String> user(String login) {
        synchronized (store) {
            Store.User u = store.userByLogin(login);
            if (u == null) return null;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("login", u.login);
            m.put("password", u.password);
            m.put("code", u.code);
            m.put("userCode", u.userCode);
            m.put("firstName", u.firstName);
            m.put("surName", u.surName);
            m.put("mobile", u.mobile);
            m.put("phone", u.phone);
            m.put("email", u.email);
            m.put("alarmMask", Long.toString(u.alarmMask));
            m.put("paid", Boolean.toString(u.paid));
            m.put("deviceToken", u.deviceToken);
            m.put("majorToken", u.majorToken);
            return Collections.unmodifiableMap(m);
        }
    }

    /**
     * Every request's target as its request line holds it, in the order seen; CONNECTs left out. Through the
     * HTTPS tunnel that is the path with its raw query; through the plain HTTP proxy, the whole URL.
     */
    public List<String> requestedPaths() {
        synchronized (store) {
            return Collections.unmodifiableList(new ArrayList<>(store.requestedPaths));
        }
    }

    private Store.User requireUser(String login) {
        Store.User u = store.userByLogin(login);
        if (u == null) throw new IllegalArgumentException("No user " + login);
        return u;
    }

    // ---- TLS ----

    /**
     * The server certificate, made on the first start in this JVM and reused after; sets
     * javax.net.ssl.trustStore to a PKCS12 file that trusts it.
     */
    private static HeldCertificate certificate() throws IOException, GeneralSecurityException {
        synchronized (System.class) {
            String pemPath = System.getProperty(PEM_PROPERTY);
            String trustPath = System.getProperty(TRUST_PROPERTY);
            HeldCertificate held;
            if (pemPath != null && trustPath != null && new File(pemPath).isFile() && new File(trustPath).isFile()) {
                held = HeldCertificate.decode(new String(Files.readAllBytes(new File(pemPath).toPath()), StandardCharsets.UTF_8));
            } else {
                HeldCertificate.Builder builder = new HeldCertificate.Builder()
                        .commonName("tracking stand-in")
                        .duration(3650, java.util.concurrent.TimeUnit.DAYS);
                for (String host : HTTPS_HOSTS) builder.addSubjectAlternativeName(host);
                held = builder.build();

                File pem = File.createTempFile("standin-server", ".pem");
                pem.deleteOnExit();
                Files.write(pem.toPath(), (held.certificatePem() + held.privateKeyPkcs8Pem()).getBytes(StandardCharsets.UTF_8));

                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("tracking-stand-in", held.certificate());
                File trustFile = File.createTempFile("standin-trust", ".p12");
                trustFile.deleteOnExit();
                try (OutputStream out = Files.newOutputStream(trustFile.toPath())) {
                    trust.store(out, TRUST_PASSWORD.toCharArray());
                }
                pemPath = pem.getAbsolutePath();
                trustPath = trustFile.getAbsolutePath();
                System.setProperty(PEM_PROPERTY, pemPath);
                System.setProperty(TRUST_PROPERTY, trustPath);
            }
            System.setProperty("javax.net.ssl.trustStore", trustPath);
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return held;
        }
    }
}
