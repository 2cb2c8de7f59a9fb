/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a verified PKCS#7/CMS document: its content, the certificates it carries and its signers.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {

    private final byte[] document;
    private final List<X509Certificate> certificates = new LinkedList<>();
    private final List<Pkcs7SignerInfo> signers = new LinkedList<>();

    public Pkcs7Info(byte[] document) {
        this.document = document;
    }

    public byte[] getDocument() {
        return document;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void addCertificate(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public void addSigner(Pkcs7SignerInfo signer) {
        signers.add(signer);
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        return signers.iterator();
    }
}
