/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * one signer of a PKCS#7/CMS document: its certificate chain (signer first), whether its signature
 * (with the content digest) and its chain were verified, its time-stamp and certificate status.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerId;

public class Pkcs7SignerInfo {

    private SignerId signerId;
    private Date signingTime;
    private byte[] signature;
    private AttributeTable unsignedAttributes;
    private X509Certificate[] certificate = new X509Certificate[0];
    private boolean verified;
    private boolean certificateVerified;
    private TimeStampInfo timeStampInfo;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private boolean certificateValidAtSigningTime;
    private RevokedStatusInfo revokedStatusInfo;
    private Exception exception;

    public SignerId getSignerId() {
        return signerId;
    }

    public void setSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public AttributeTable getUnsignedAttributes() {
        return unsignedAttributes;
    }

    public void setUnsignedAttributes(AttributeTable unsignedAttributes) {
        this.unsignedAttributes = unsignedAttributes;
    }

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public TimeStampInfo getTimeStampInfo() {
        return timeStampInfo;
    }

    public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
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

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
