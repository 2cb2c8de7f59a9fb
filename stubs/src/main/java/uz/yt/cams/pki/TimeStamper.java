/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: attaches an RFC 3161
 * time-stamp token to one signer of a PKCS#7/CMS document, as the unsigned attribute
 * id-aa-signatureTimeStampToken (CAdES-T). The token must be made on that signer's signature.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;

public class TimeStamper {

    private final Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerialNumber, byte[] timeStampToken)
            throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException,
                   ProviderException, SignerNotFoundException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStampToken));

        boolean found = false;
        List<SignerInformation> signers = new LinkedList<>();
        for (SignerInformation signer : signedData.getSignerInfos()) {
            if (!found && signerSerialNumber.equals(signer.getSID().getSerialNumber())) {
                found = true;
                MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), provider);
                if (!Arrays.equals(digest.digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest())) {
                    throw new TSPException("Токен штампа времени выдан не на подпись подписавшего лица " + signerSerialNumber.toString(16));
                }
                AttributeTable unsigned = signer.getUnsignedAttributes();
                if (unsigned == null) {
                    unsigned = new AttributeTable(new DERSet());
                }
                unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
                signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned);
            }
            signers.add(signer);
        }
        if (!found) {
            throw new SignerNotFoundException("Подписавшее лицо с серийным номером сертификата " + signerSerialNumber.toString(16) + " не найдено");
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
    }
}
