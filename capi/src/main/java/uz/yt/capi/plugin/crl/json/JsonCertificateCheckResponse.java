/*
 * Wraps a certificate status view in a successful JSON response; the no-argument constructor
 * leaves the status null.
 */
package uz.yt.capi.plugin.crl.json;

import uz.yt.capi.plugin.crl.view.CertificateStatusView;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateCheckResponse extends JsonSuccessfulResponse {
    private CertificateStatusView status;

    public JsonCertificateCheckResponse() {
    }

    public JsonCertificateCheckResponse(CertificateStatusView status) {
        this.status = status;
    }
}
