/*
 * Write-only view of a certificate's status at a date, with the dates already turned into strings.
 * It has no getters, so its fields are read only when the object is serialized. statusValid stays
 * false and the other fields stay null until they are set.
 */
package uz.yt.capi.plugin.crl.view;

import uz.yt.cams.pki.dto.RevokedStatusInfo;

public class CertificateStatusView {

    private String forDate;
    private boolean statusValid;
    private String statusUpdatedAt;
    private String statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;

    public void setForDate(String forDate) {
        this.forDate = forDate;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public void setStatusUpdatedAt(String statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(String statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
