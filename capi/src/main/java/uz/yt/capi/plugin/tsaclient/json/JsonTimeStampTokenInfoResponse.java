/*
 * Wraps a TimeStampBasicInfoView as a JsonSuccessfulResponse subtype. The one-argument constructor
 * stores the view as given, while the no-argument constructor leaves timestamp_info null.
 */
package uz.yt.capi.plugin.tsaclient.json;

import uz.yt.cams.pki.view.TimeStampBasicInfoView;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenInfoResponse extends JsonSuccessfulResponse {

    private TimeStampBasicInfoView timestamp_info;

    public JsonTimeStampTokenInfoResponse() {
    }

    public JsonTimeStampTokenInfoResponse(TimeStampBasicInfoView timestamp_info) {
        this.timestamp_info = timestamp_info;
    }
}
