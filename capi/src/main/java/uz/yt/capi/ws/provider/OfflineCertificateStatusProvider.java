package uz.yt.capi.ws.provider;

import java.util.List;

import uz.yt.capi.ws.dto.StatusRequestInfo;

/**
 * Provider of certificate revocation status without going online (e.g. from a CRL)
 */
public interface OfflineCertificateStatusProvider {

    /**
     * Fills in the status of the request's certificate at the request's date
     * @param statusRequestInfo - request, answered in place
     */
    void check(StatusRequestInfo statusRequestInfo);

    /**
     * Fills in the status of every request
     * @param statusRequestInfos - requests, answered in place
     */
    default void check(List<StatusRequestInfo> statusRequestInfos) {
        // Requests are answered one at a time and in list order by the single-request check, so an
        // implementation that overrides only that method still serves the whole list.
        for (StatusRequestInfo statusRequestInfo : statusRequestInfos) {
            check(statusRequestInfo);
        }
    }
}
