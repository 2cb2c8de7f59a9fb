/*
 * Successful response holding three strings: the pkcs7_64 data, the signer serial number and the
 * signature_hex value. All three are assigned once in the constructor.
 */
package uz.yt.capi.plugin.pkcs7.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCreatePkcs7Response extends JsonSuccessfulResponse {

    private String pkcs7_64;
    private String signer_serial_number;
    private String signature_hex;

    public JsonCreatePkcs7Response(String pkcs7_64, String signer_serial_number, String signature_hex) {
        this.pkcs7_64 = pkcs7_64;
        this.signer_serial_number = signer_serial_number;
        this.signature_hex = signature_hex;
    }
}
