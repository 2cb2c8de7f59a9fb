/*
 * A WebSocket endpoint that takes JSON function calls as text and returns a JSON string reply for
 * each one. The calls "version", "apidoc" and "apikey" are answered directly. Any other call must
 * come from an admitted origin before it is offered to each plugin in turn. An origin is admitted
 * if its host was recorded by a successful API-key check in a shared static map, or, in
 * ask-permission mode, if the user approved it, with that answer cached. onOpen copies the
 * handshake request into the session so that onMessage can read its headers later.
 */
package uz.yt.capi.ws.endpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.capi.gui.controller.PermissionFrameController;
import uz.yt.capi.spi.plugin.Plugin;
import uz.yt.capi.spi.plugin.exception.FunctionException;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonFunctionCall;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.capi.spi.plugin.json.JsonVersionResponse;
import uz.yt.capi.ws.Application;
import uz.yt.pkix.DefaultAlgParams;

@ServerEndpoint(value = "/cryptapi", configurator = Config.class)
public class ServiceProviderEndpoint {

  private static final Logger LOG = Logger.getLogger(ServiceProviderEndpoint.class.getName());
  private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
  /**
   * Drops the snapshot suffix, so "1.2-SNAPSHOT" becomes "1.2".
   */
  public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");

  /**
   * Maps each domain to the API key that passed verifyDomain; only verifyDomain adds entries.
   * verifiedOrigin looks up only the keys, matched against the host of an Origin header.
   */
  private static final Map<String, String> VERIFIED_ORIGINS = new HashMap<>();
  /**
   * Keyed by the full origin string rather than its host, and caches both allow and deny answers
   * so the user is asked only once per origin.
   */
  private static final Map<String, Boolean> USER_ALLOWED_ORIGINS = new HashMap<>();

  @OnMessage
  public String onMessage(String message, Session session) {
    // This is the REQUEST entry that onOpen stored, so onOpen must have run on this session first.
    HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get("REQUEST");
    LOG.log(Level.INFO, "message from {0}", new Object[]{session.getId()});
    return handle(message, request.getHeaders());
  }

  @OnOpen
  public void onOpen(Session userSession, EndpointConfig endpointConfig) {
    userSession.getUserProperties().put("REQUEST", endpointConfig.getUserProperties().get("REQUEST"));
    LOG.log(Level.INFO, "open Id: {0}, ProtocolVersion: {1}, QueryString: {2}", new Object[]{
        userSession.getId(),
        userSession.getProtocolVersion(),
        userSession.getQueryString()
    });
  }

  @OnClose
  public void onClose(Session userSession, CloseReason reason) {
    LOG.log(Level.INFO, "onClose Id: {0}, ProtocolVersion: {1}, QueryString: {2}, CloseCode: {3}, ReasonPhrase: {4}", new Object[]{
        userSession.getId(),
        userSession.getProtocolVersion(),
        userSession.getQueryString(),
        reason.getCloseCode(),
        reason.getReasonPhrase()
    });
  }

  public String handle(String message, Map<String, List<String>> headers) {
    final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    JsonFunctionCall call = gson.fromJson(message, JsonFunctionCall.class);
    // The version is split at its first dot, so "1.2.3" gives major "1" and the rest "2.3".
    if (call.getName().equals("version")) {
      int doti = VERSION.indexOf(".");
      JsonVersionResponse ver = new JsonVersionResponse(VERSION.substring(0, doti), VERSION.substring(doti + 1));
      return gson.toJson(ver);
    }
    // Builds a JSON array by joining the raw doc of each plugin with commas between them; none of
    // these first three calls checks the origin.
    if (call.getName().equals("apidoc")) {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      for (Iterator<Plugin> it = Application.PLUGIN_MANAGER.getPlugins().iterator(); it.hasNext();) {
        Plugin plugin = it.next();
        sb.append(plugin.getApiDoc());
        if (it.hasNext()) {
          sb.append(",");
        }
      }
      sb.append("]");
      return sb.toString();
    }
    if (call.getName().equals("apikey")) {
      int i = 0, k = 0;
      // Arguments must be domain/key pairs: at least one pair and an even count. Anything else
      // gets the same failure reply as an unknown function.
      if (call.getArguments() == null || call.getArguments().length < 2 || call.getArguments().length % 2 != 0) {
        JsonFailResponse fail = new JsonFailResponse("Функция не найдена");
        return gson.toJson(fail);
      }
      // i counts pairs and k indexes the domain of pair i; for [a, ka, b, kb] it checks a/ka at
      // k=0, then b/kb at k=2, and stops at i=2.
      while (i < (call.getArguments().length / 2)) {
        String domain = call.getArguments()[k];
        String apikey = call.getArguments()[k + 1];
        // A domain already recorded with this exact key skips the signature check. On the first
        // failing pair the call stops, but pairs verified before it stay recorded.
        if (!VERIFIED_ORIGINS.containsKey(domain) || VERIFIED_ORIGINS.get(domain) == null
            || !VERIFIED_ORIGINS.get(domain).equals(apikey)) {
          if (!verifyDomain(domain, apikey)) {
            JsonFailResponse fail = new JsonFailResponse("API-key для домена " + domain + " недействителен.");
            return gson.toJson(fail);
          }
        }
        i++;
        k = 2 * i;
      }
      JsonSuccessfulResponse response = new JsonSuccessfulResponse();
      return gson.toJson(response);
    }
    // Every other call needs an Origin header, and only its first value is used.
    List<String> origins = headers.get("origin");
    if (origins == null || origins.isEmpty()) {
      JsonFailResponse fail = new JsonFailResponse("Не удалось идентифицировать домен.");
      return gson.toJson(fail);
    }
    // The recorded-host check comes first, so the user is prompted only for origins that have not
    // been verified.
    if (!verifiedOrigin(origins.get(0)) && !userAllowed(origins.get(0))) {
      JsonFailResponse fail = new JsonFailResponse("API-key для домена недействителен.");
      return gson.toJson(fail);
    }
    // Plugins are tried in list order and the first non-null result is returned. A
    // FunctionException becomes a JSON error object, which is non-null, so it also ends the loop.
    for (Plugin plugin : Application.PLUGIN_MANAGER.getPlugins()) {
      Object o = null;
      try {
        o = plugin.process(message);
      } catch (FunctionException ex) {
        o = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
      }
      if (o != null) {
        return gson.toJson(o);
      }
    }
    JsonFailResponse fail = new JsonFailResponse("Функция не найдена");
    return gson.toJson(fail);
  }

  private boolean verifiedOrigin(String origin) {
    try {
      // A file page's origin is mapped to "null", which has no host, so it is admitted only if
      // "null" itself was verified as a domain. Any origin without a host is looked up under
      // "null", and any parse error returns false.
      if (origin.equals("file://")) {
        origin = "null";
      }
      URI uri = URI.create(origin);
      return VERIFIED_ORIGINS.containsKey(uri.getHost() == null ? "null" : uri.getHost());
    } catch (Throwable e) {
      return false;
    }
  }

  private boolean userAllowed(String origin) {
    // Outside ask-permission mode, only verified origins pass.
    if (Application.ASK_PERMISSION_MODE) {
      Boolean allow = USER_ALLOWED_ORIGINS.get(origin);
      if (allow == null) {
        // The dialog opens only when there is no cached answer. If the controller returns null,
        // nothing is cached and access is refused, so the user is asked again on the next call.
        PermissionFrameController controller = new PermissionFrameController();
        controller.getPermission(origin);
        allow = controller.isAllowed();
      }
      if (allow != null) {
        USER_ALLOWED_ORIGINS.put(origin, allow);
        return allow;
      }
    }
    return false;
  }

  // The API key is a signature over the domain's digest, checked against the embedded certificate.
  public static boolean verifyDomain(String domain, String apikey) {
    try {
      // The verifying certificate is built in from hex-encoded DER rather than loaded from a
      // store.
      X509CertificateHolder cert = new X509CertificateHolder(Hex.decode("308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A"));
      X509Certificate certificate = new JcaX509CertificateConverter().setProvider(Application.PROVIDER).getCertificate(cert);
      // The domain bytes are hashed first, and then the hash is fed to the verifier, so a key is a
      // signature over the digest bytes.
      MessageDigest dig = MessageDigest.getInstance("OZDST-1106-2009-2-A", Application.PROVIDER);
      byte[] message = domain.getBytes();
      dig.update(message, 0, message.length);
      byte[] digest = dig.digest();
      // The signature algorithm is chosen to match the public key's algorithm.
      Signature ver = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), Application.PROVIDER);
      ver.initVerify(certificate.getPublicKey());
      ver.update(digest);
      // The key is hex; bad hex or any other error falls to the catch and returns false.
      boolean vr = ver.verify(Hex.decode(apikey));
      if (vr) {
        // Recording the domain lets later apikey calls skip this check and lets origin checks on
        // this host succeed.
        VERIFIED_ORIGINS.put(domain, apikey);
      }
      return vr;
    } catch (Throwable t) {
      return false;
    }
  }

}
