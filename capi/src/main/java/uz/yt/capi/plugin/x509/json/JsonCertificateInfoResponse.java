/*
 * Successful response payload that wraps one CertificateView, held in a field named
 * certificate_info, for the caller.
 */
package uz.yt.capi.plugin.x509.json;

import uz.yt.cams.pki.view.CertificateView;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {

    private CertificateView certificate_info;

    public JsonCertificateInfoResponse(CertificateView certificate_info) {

        this.certificate_info = certificate_info;
    }
}
