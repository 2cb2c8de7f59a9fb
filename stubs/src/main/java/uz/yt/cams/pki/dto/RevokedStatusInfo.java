/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * when and why a certificate was revoked.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;

public class RevokedStatusInfo {

    private final Date revocationTime;
    private final Integer reason;

    public RevokedStatusInfo(Date revocationTime, Integer reason) {
        this.revocationTime = revocationTime;
        this.reason = reason;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public Integer getReason() {
        return reason;
    }
}
