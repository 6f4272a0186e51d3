/*
 * Wraps the platform's default X509 trust manager. The constructor looks that manager up once.
 * Client checks go straight to it. A server check that fails on a validity date somewhere in its
 * cause chain gets a second PKIX validation, dated at the first certificate's notBefore. When no
 * platform manager could be found, both checks throw and no issuers are reported.
 */
package com.ixrerix.dvblive.base.net;

import com.ixrerix.dvblive.base.utils.PLog;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The platform's certificate check, lenient only about validity dates: a set-top box often runs
 * with a wrong clock until it syncs. A chain the platform rejects for being expired or not yet
 * valid is checked again against the platform's trusted roots as of the time the server
 * certificate became valid, and accepted if it passes. Every other failure is thrown as is.
 */
public class LenientTrustManager implements X509TrustManager {

    private final X509TrustManager platformTrustManager;

    /**
     * Takes the first X509TrustManager the default factory yields. Any lookup failure is logged
     * and leaves the field null rather than throwing, so the check methods must test for null.
     */
    public LenientTrustManager() {
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's installed roots.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            PLog.e("LenientTrustManager", "no platform trust manager: " + e);
        }
        platformTrustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("no trust manager");
        }
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("no trust manager");
        }
        try {
            platformTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // The cause chain is walked because the date exception may be wrapped. The first date
            // exception found decides: the chain is accepted if the dated re-check passes. A
            // failure with no date exception anywhere in its chain is rethrown unchanged.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                    if (isTrustedAtIssueTime(chain)) {
                        PLog.w("LenientTrustManager", "checkServerTrusted: accepted despite " + t);
                        return;
                    }
                    // The dated re-check failed, so the search stops and the platform's original
                    // exception is rethrown.
                    break;
                }
            }
            throw e;
        }
    }

    /**
     * Builds trust anchors from the platform's accepted issuers and validates the chain in the
     * order given. The validation date is the first certificate's notBefore, so all date checks
     * happen at that instant. Any exception yields false, including an empty chain (chain[0]
     * fails) or an empty issuer set, which PKIXParameters rejects.
     */
    private boolean isTrustedAtIssueTime(X509Certificate[] chain) {
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate issuer : platformTrustManager.getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(issuer, null));
            }
            PKIXParameters parameters = new PKIXParameters(anchors);
            // With revocation checking off, this check makes no CRL or OCSP lookup.
            parameters.setRevocationEnabled(false);
            parameters.setDate(chain[0].getNotBefore());
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
            return true;
        } catch (Exception e) {
            PLog.w("LenientTrustManager", "isTrustedAtIssueTime: " + e);
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null when the platform manager is missing.
        return platformTrustManager == null ? new X509Certificate[0] : platformTrustManager.getAcceptedIssuers();
    }
}
