/*
 * Successful response payload that carries a certificate chain as an array of strings.
 */
package uz.yt.capi.plugin.x509.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateChainResponse extends JsonSuccessfulResponse {


    private String [] certificates;

    public JsonCertificateChainResponse(String[] certificates) {

        this.certificates = certificates;
    }
}
