/*
 * Holds one trusted certificate as a CertificateView plus a string form, both stored as given; the
 * class has only a constructor.
 */
package uz.yt.capi.plugin.truststore.json;

import uz.yt.cams.pki.view.CertificateView;

public class JsonTrustedCertificateEntry {

    private CertificateView certificate_info;
    private String certificate_64;

    public JsonTrustedCertificateEntry(CertificateView certificate_info, String certificate_64) {
        this.certificate_info = certificate_info;
        this.certificate_64 = certificate_64;
    }

}
