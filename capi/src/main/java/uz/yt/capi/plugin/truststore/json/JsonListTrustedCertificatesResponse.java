/*
 * Successful response that holds an array of trusted certificate entries, stored as the same array
 * reference that was passed in.
 */
package uz.yt.capi.plugin.truststore.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListTrustedCertificatesResponse extends JsonSuccessfulResponse {

    private JsonTrustedCertificateEntry[] trusted_certificates;

    public JsonListTrustedCertificatesResponse(JsonTrustedCertificateEntry[] trusted_certificates) {
        this.trusted_certificates = trusted_certificates;
    }

}
