/*
 * Combines the trust manager for the system's trust store with one for each added key store, and
 * accepts a chain as soon as any of them accepts it. The constructor adds the system manager
 * first, so it is always tried before the key stores, which are then tried in the order they were
 * added. addKeyStore may run while checks are in progress, because the list is copy-on-write and
 * each check walks a snapshot of it.
 */
package cn.melsadex.android.net.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain that the system's trust store or one of the added key stores
 * trusts.
 */
public class CompositeX509TrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers = new CopyOnWriteArrayList<>();

    public CompositeX509TrustManager(KeyStore keyStore) throws GeneralSecurityException {
        trustManagers.add(forKeyStore(null));
        addKeyStore(keyStore);
    }

    public void addKeyStore(KeyStore keyStore) throws GeneralSecurityException {
        trustManagers.add(forKeyStore(keyStore));
    }

    /**
     * @param keyStore null for the system's trust store
     */
    private static X509TrustManager forKeyStore(KeyStore keyStore) throws GeneralSecurityException {
        // Takes the first X509TrustManager the factory returns for the platform's default
        // algorithm. If the factory gives none, this throws instead of returning null.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Each rejection replaces the one before it. When every manager rejects the chain, the
        // caller sees the exception from the last key store tried.
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("no trust manager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Same order as for client chains: the system store first, then the key stores as added,
        // stopping at the first manager that accepts.
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("no trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Joins every manager's issuers in list order, without removing duplicates, so a CA in
        // both the system store and an added store appears twice.
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
