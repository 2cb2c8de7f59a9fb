/*
 * Successful JSON reply carrying a list of certificate entries; the constructor sets success
 * itself, so callers only supply the list.
 */
package uz.yt.capi.plugin.certkey.json;

import java.util.List;

import uz.yt.capi.plugin.certkey.dto.KeyInfo;
import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonListCertificatesResponse extends JsonResponse {

  private final List<KeyInfo> certificates;

  public JsonListCertificatesResponse(List<KeyInfo> certificates) {
    this.success = true;
    this.certificates = certificates;
  }
}
