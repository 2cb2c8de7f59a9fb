package uz.yt.capi.ws.endpoint;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Передает запрос рукопожатия в ServiceProviderEndpoint (по ключу "REQUEST"),
 * где из его заголовков берется домен (origin).
 */
public class Config extends ServerEndpointConfig.Configurator {

    /**
     * Runs during the handshake, before onOpen, which copies this request into the session's own
     * properties for onMessage to use.
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        config.getUserProperties().put("REQUEST", request);
    }
}
