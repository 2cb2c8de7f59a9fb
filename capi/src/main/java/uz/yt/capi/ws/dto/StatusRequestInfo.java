package uz.yt.capi.ws.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.pki.dto.RevokedStatusInfo;

/**
 * Request for the status of a certificate at a date, and its answer filled in by a status provider
 */
public class StatusRequestInfo {

    /**
     * The request inputs are final; the status fields below are mutable outputs.
     */
    private final X509Certificate subjectCertificate;
    private final Date forDate;
    /**
     * Set by a status provider's check; false until then.
     */
    private boolean statusValid;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    /**
     * CrlCertificateStatusProvder resets this to null and sets it only when it finds a revocation.
     */
    private RevokedStatusInfo revokedStatusInfo;

    /**
     * @param subjectCertificate - certificate whose status is asked
     * @param forDate - date the status is asked for
     */
    public StatusRequestInfo(X509Certificate subjectCertificate, Date forDate) {
        this.subjectCertificate = subjectCertificate;
        this.forDate = forDate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public Date getForDate() {
        return forDate;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
