/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a source of trusted certificates; a null match asks for all of them.
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

public interface TrustedCertificateProvider {

    X509Certificate[] get(CertificateMatch match) throws ProviderException;
}
