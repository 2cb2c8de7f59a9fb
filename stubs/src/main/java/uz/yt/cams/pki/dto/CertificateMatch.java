/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * what a trusted certificate is looked up by: its subject name (as X509Certificate.getSubjectDN().getName()
 * gives it) and a time it must be valid at; a null field matches any.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;

public class CertificateMatch {

    private final String x500Name;
    private final Date validAt;

    public CertificateMatch(String x500Name, Date validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }

    public String getX500Name() {
        return x500Name;
    }

    public Date getValidAt() {
        return validAt;
    }
}
