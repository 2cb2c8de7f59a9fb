/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: turns certificates,
 * PKCS#10 requests, verified PKCS#7 documents and time-stamp tokens into the plain views the JSON
 * answers carry; dates in the given format, serial numbers and binary values in hex.
 */
package uz.yt.cams.pki.converter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.TimeStampBasicInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.cams.pki.view.TimeStampBasicInfoView;

public class ModelViewConverter {

    private final SimpleDateFormat dateFormat;

    public ModelViewConverter(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public CertificateView get(X509Certificate certificate) {
        CertificateView view = new CertificateView();
        view.setSerialNumber(certificate.getSerialNumber().toString(16));
        view.setSubjectName(certificate.getSubjectDN().getName());
        view.setIssuerName(certificate.getIssuerDN().getName());
        view.setValidFrom(format(certificate.getNotBefore()));
        view.setValidTo(format(certificate.getNotAfter()));
        view.setVersion(certificate.getVersion());
        SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
        view.setPublicKey(new CertificateView.PublicKeyView(certificate.getPublicKey().getAlgorithm(),
                keyInfo.getAlgorithm().getAlgorithm().getId(), Hex.toHexString(certificate.getPublicKey().getEncoded())));
        view.setSignature(new CertificateView.SignatureView(certificate.getSigAlgName(), certificate.getSigAlgOID(),
                Hex.toHexString(certificate.getSignature())));
        return view;
    }

    public Pkcs10InfoView get(JcaPKCS10CertificationRequest request) throws InvalidKeyException, NoSuchAlgorithmException {
        Pkcs10InfoView view = new Pkcs10InfoView();
        view.setSubjectName(request.getSubject().toString());
        view.setPublicKey(new CertificateView.PublicKeyView(request.getPublicKey().getAlgorithm(),
                request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId(),
                Hex.toHexString(request.getPublicKey().getEncoded())));
        AlgorithmIdentifier signatureAlgorithm = request.getSignatureAlgorithm();
        view.setSignature(new CertificateView.SignatureView(new DefaultAlgorithmNameFinder().getAlgorithmName(signatureAlgorithm),
                signatureAlgorithm.getAlgorithm().getId(), Hex.toHexString(request.getSignature())));
        return view;
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        Pkcs7InfoView view = new Pkcs7InfoView();
        if (info.getDocument() != null) {
            view.setDocumentBase64(Base64.toBase64String(info.getDocument()));
        }
        List<Pkcs7InfoView.SignerView> signers = new LinkedList<>();
        for (Pkcs7SignerInfo signerInfo : info) {
            Pkcs7InfoView.SignerView signer = new Pkcs7InfoView.SignerView();
            signer.setSignerSerialNumber(signerInfo.getSignerId().getSerialNumber().toString(16));
            if (signerInfo.getSignerId().getIssuer() != null) {
                signer.setSignerIssuerName(signerInfo.getSignerId().getIssuer().toString());
            }
            signer.setSigningTime(format(signerInfo.getSigningTime()));
            signer.setSignature(Hex.toHexString(signerInfo.getSignature()));
            signer.setCertificate(get(signerInfo.getCertificate()));
            signer.setVerified(signerInfo.isVerified());
            signer.setCertificateVerified(signerInfo.isCertificateVerified());
            signer.setCertificateValidAtSigningTime(signerInfo.isCertificateValidAtSigningTime());
            signer.setStatusUpdatedAt(format(signerInfo.getStatusUpdatedAt()));
            signer.setStatusNextUpdateAt(format(signerInfo.getStatusNextUpdateAt()));
            signer.setRevokedStatusInfo(signerInfo.getRevokedStatusInfo());
            if (signerInfo.getException() != null) {
                signer.setException(signerInfo.getException().getMessage());
            }
            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            if (tstInfo != null) {
                Pkcs7InfoView.TimeStampView tst = new Pkcs7InfoView.TimeStampView();
                fill(tst, tstInfo);
                tst.setCertificate(get(tstInfo.getCertificate()));
                tst.setCertificateVerified(tstInfo.isCertificateVerified());
                tst.setDigestVerified(tstInfo.isDigestVerified());
                tst.setCertificateValidAtSigningTime(tstInfo.isCertificateValidAtSigningTime());
                tst.setStatusUpdatedAt(format(tstInfo.getStatusUpdatedAt()));
                tst.setStatusNextUpdateAt(format(tstInfo.getStatusNextUpdateAt()));
                tst.setRevokedStatusInfo(tstInfo.getRevokedStatusInfo());
                signer.setTimeStampInfo(tst);
            }
            signers.add(signer);
        }
        view.setSigners(signers.toArray(new Pkcs7InfoView.SignerView[0]));
        return view;
    }

    public TimeStampBasicInfoView get(TimeStampBasicInfo info) {
        TimeStampBasicInfoView view = new TimeStampBasicInfoView();
        fill(view, info);
        return view;
    }

    private void fill(TimeStampBasicInfoView view, TimeStampBasicInfo info) {
        if (info.getSignerId() != null) {
            if (info.getSignerId().getSerialNumber() != null) {
                view.setSignerSerialNumber(info.getSignerId().getSerialNumber().toString(16));
            }
            if (info.getSignerId().getIssuer() != null) {
                view.setSignerIssuerName(info.getSignerId().getIssuer().toString());
            }
        }
        view.setTime(format(info.getTime()));
        if (info.getSerialNumber() != null) {
            view.setSerialNumber(info.getSerialNumber().toString(16));
        }
        view.setTsa(info.getTsa());
        if (info.getTsaPolicy() != null) {
            view.setTsaPolicy(info.getTsaPolicy().getId());
        }
        if (info.getHashAlgorithm() != null) {
            view.setHashAlgorithm(info.getHashAlgorithm().getAlgorithm().getId());
        }
        if (info.getMessageImprintAlgOID() != null) {
            view.setMessageImprintAlgOID(info.getMessageImprintAlgOID().getId());
        }
        if (info.getMessageImprintDigest() != null) {
            view.setMessageImprintDigest(Hex.toHexString(info.getMessageImprintDigest()));
        }
        view.setCertificates(get(info.getCertificates().toArray(new X509Certificate[0])));
        view.setVerified(info.isVerified());
        if (info.getException() != null) {
            view.setException(info.getException().getMessage());
        }
    }

    private CertificateView[] get(X509Certificate[] certificates) {
        if (certificates == null) {
            return null;
        }
        CertificateView[] views = new CertificateView[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            views[i] = get(certificates[i]);
        }
        return views;
    }

    private String format(Date date) {
        return date == null ? null : dateFormat.format(date);
    }
}
