/*
 * Lazily created singleton whose one check walks an exception's cause chain, looking for an SSL
 * handshake or certificate failure, and optionally logs the one it finds.
 */
package com.manageengine.servicedesk.ssl.util.common;

import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class PKIXPathUtil {
    private static PKIXPathUtil pkixPathUtil = null;

    private static Logger logger = Logger.getLogger("PKIXPathUtil");

    /** The kind of handshake error looked for; UNKNOWN_ERROR stands for any. */
    public enum ErrorCode { UNKNOWN_ERROR }

    public static PKIXPathUtil getInstance() {
        if(pkixPathUtil==null){
            pkixPathUtil = new PKIXPathUtil();
        }
        return pkixPathUtil;
    }

    /**
     * True when the exception or one in its cause chain is an SSLHandshakeException or a
     * CertificateException, the forms in which a FIPS-mode provider hands on a handshake failure.
     */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCode, boolean log, Exception ex) {
        // Starts with ex itself. For example, an IOException wrapping a RuntimeException wrapping
        // an SSLHandshakeException matches on the third link, while a bare IOException reaches
        // null and gives false.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLHandshakeException || cause instanceof CertificateException) {
                if (log) {
                    // errorCode only labels the log line; it never changes the result.
                    logger.log(Level.INFO, "SSL handshake error " + errorCode + " found", cause);
                }
                return true;
            }
        }
        return false;
    }
}
