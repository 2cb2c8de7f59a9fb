/*
 * Publishes CRL operations as plugin functions: loading a CRL from Base64 or from a registered
 * file, reading its details, verifying its signer against trusted roots, and checking a
 * certificate's status. Loading stores the parsed CRL and a status provider built from it in
 * session data under a generated key. The caller passes that key back as cid, so open_crl or
 * open_crl_file must run before the other functions. Unknown or wrong-typed ids get fail
 * responses, and exceptions inside the processing blocks become runtime-exception responses.
 */
package uz.yt.capi.plugin.crl;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.capi.plugin.crl.json.JsonCertificateCheckResponse;
import uz.yt.capi.plugin.crl.json.JsonCrlInfoResponse;
import uz.yt.capi.plugin.crl.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.crl.view.CertificateStatusView;
import uz.yt.capi.plugin.crl.view.CrlView;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;
import uz.yt.capi.ws.dto.StatusRequestInfo;
import uz.yt.capi.ws.provider.CrlCertificateStatusProvder;
import uz.yt.capi.ws.provider.OfflineCertificateStatusProvider;

public class CrlPlugin extends AbstractPlugin {

  private static final Logger LOG = Logger.getLogger(CrlPlugin.class.getName());

  /**
   * Registers the plugin under the name "crl"; the second argument is its human-readable
   * description.
   */
  public CrlPlugin() {
    super("crl", "Плагин для работы с CRL");
  }

  @Func(name = "open_crl", desc = "Открывает CRL")
  public JsonResponse openCrl(
          @Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64) {
    try {
      // Any failure, from Base64 decoding through CRL parsing and session storage, is caught and
      // returned as a response carrying the exception's class name and message.
      return _openCrl(Base64.decode(crl_64));
    } catch (Throwable t) {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  @Func(name = "open_crl_file", desc = "Открывает CRL из файла")
  public JsonResponse openCrlFile(
          @Arg(name = "file_id", desc = "Идентификатор файла (полученный из фукнции других плагинов)") String fileId) {
    try {
      // The data is fetched before the type check; for an unknown id the type is null and the
      // method returns before using the data.
      SessionData sessionData = sessionManager.getSessionData(fileId);
      SessionManager.Type type = sessionManager.getSessionDataType(fileId);
      if (type == null) {
        return new JsonFailResponse("Файл по идентификатору не найден");
      }
      if (type.equals(SessionManager.Type.FILE)) {
        // File entries keep the File under "$$FILE"; its full content is loaded and parsed as a
        // CRL.
        File file = (File) sessionData.get("$$FILE");
        return _openCrl(CommonUtils.loadFile(file));
      } else {
        return new JsonFailResponse("Несоответствующий файлу идентификатор");
      }
    } catch (Throwable t) {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  /**
   * Parses the raw bytes as an X.509 CRL, and X509CRLHolder throws IOException on bytes it cannot
   * parse. It then wraps the CRL in a status provider bound to the plugin's security provider and
   * stores both, with the CRL type, in a new session entry.
   */
  private JsonResponse _openCrl(byte[] raw) throws IOException, CRLException {
    X509CRLHolder crlHolder = new X509CRLHolder(raw);
    OfflineCertificateStatusProvider ocsp = new CrlCertificateStatusProvder(provider, crlHolder);
    SessionData data = new SessionData();
    data.put("$TYPE", SessionManager.Type.CRL.name());
    data.put("$$CRL", crlHolder);
    data.put("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER", ocsp);
    // The generated key is what the other functions accept as cid.
    String key = sessionManager.setSessionData(data);
    // The reply pairs the key with the type name, which is "CRL" here.
    return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
  }

  @Func(name = "get_crl_info", desc = "Получить информацию о CRL")
  public JsonResponse getCrlInfo(
          @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов)") String cid) {
    SessionData sessionData = sessionManager.getSessionData(cid);
    SessionManager.Type type = sessionManager.getSessionDataType(cid);
    if (type == null) {
      return new JsonFailResponse("CRL по идентификатору не найден");
    }
    if (type.equals(SessionManager.Type.CRL)) {
      X509CRLHolder crlHolder = (X509CRLHolder) sessionData.get("$$CRL");
      // Cast to the concrete class that _openCrl stores, so that size() can be read for the reply.
      CrlCertificateStatusProvder ccsp = (CrlCertificateStatusProvder) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");
      try {
        // Converting to a JCA X509CRL with the plugin's provider gives access to issuer, update
        // dates and signature fields.
        X509CRL crlv2 = new JcaX509CRLConverter().setProvider(provider).getCRL(crlHolder);
        CrlView crlView = new CrlView();
        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // between requests.
        DateFormat df = new SimpleDateFormat(dateFormat);
        crlView.setIssuerDN(crlv2.getIssuerDN().getName());
        crlView.setThisUpdate(df.format(crlv2.getThisUpdate()));
        // nextUpdate is optional in a CRL, so an absent value is passed on as null instead of
        // being formatted.
        crlView.setNextUpdate(crlv2.getNextUpdate() == null ? null : df.format(crlv2.getNextUpdate()));
        crlView.setSigAlgName(crlv2.getSigAlgName());
        crlView.setSigAlgOID(crlv2.getSigAlgOID());
        // Signature bytes are returned as a lowercase hex string.
        crlView.setSignature(Hex.toHexString(crlv2.getSignature()));
        crlView.setSize(ccsp.size());
        return new JsonCrlInfoResponse(crlView);
      } catch (Throwable t) {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    } else {
      return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }
  }

  @Func(name = "verify_crl", desc = "Верификация CRL")
  public JsonResponse verifyCrl(
          @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов)") String cid,
          @Arg(name = "crl_issuer_certificate_64", desc = "Сертификат издателя CRL в кодировке BASE64") String crl_issuer_certificate_64,
          @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификации сертификата издателя CRL") String tsid) {
    SessionData sessionData = sessionManager.getSessionData(cid);
    SessionManager.Type type = sessionManager.getSessionDataType(cid);
    if (type == null) {
      return new JsonFailResponse("CRL по идентификатору не найден");
    }
    if (type.equals(SessionManager.Type.CRL)) {
      X509CRLHolder crlHolder = (X509CRLHolder) sessionData.get("$$CRL");

      // The variables are reused for the trust store lookup; the CRL holder was already taken out,
      // and nothing after this reads the CRL entry.
      sessionData = sessionManager.getSessionData(tsid);
      type = sessionManager.getSessionDataType(tsid);
      if (type == null) {
        return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
      } else if (type.equals(SessionManager.Type.TRUST_STORE)) {
        TrustedCertificateProvider tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
        if (tcp == null) {
          return new JsonFailResponse("На найден провайдер доверенных сертификатов");
        }
        try {
          // checkValidity throws if the issuer certificate is not valid at the current time, and
          // the outer catch turns that into a runtime-exception response.
          X509Certificate crlIssuer = CommonUtils.convert(Base64.decode(crl_issuer_certificate_64), provider);
          crlIssuer.checkValidity();
          // The CRL signature must verify with the supplied issuer's public key before any trust
          // chain is considered.
          if (!crlHolder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(crlIssuer.getPublicKey()))) {
            return new JsonFailResponse("Подпись CRL недействительна. CRL издан другим сертификатом.");
          }
          // The certificates from tcp.get(null) are tried in order, and the first whose public key
          // verifies the issuer certificate ends the call with success.
          X509Certificate[] roots = tcp.get(null);
          for (X509Certificate root : roots) {
            try {
              // verify throws when the key does not match; the inner catch swallows that so the
              // loop moves to the next root.
              crlIssuer.verify(root.getPublicKey(), provider.getName());
              return new JsonSuccessfulResponse();
            } catch (Throwable t) {
              //ignored
            }
          }
        } catch (Throwable t) {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        // Reached when no root verified the issuer, including when the returned array is empty.
        return new JsonFailResponse("Доверенный корневой сертификат издавший сертификат издателя CRL не найден");
      } else {
        return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
      }
    } else {
      return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }
  }

  @Func(name = "check_certificate", desc = "Проверка статуса сертификата по CRL")
  public JsonResponse checkCertificate(
          @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов)") String cid,
          @Arg(name = "subject_certificate_64", desc = "Проверяемый сертификат в кодировке BASE64") String certificate_64,
          @Arg(name = "check_date", desc = "Дата проверки в формате 'yyyy.MM.dd HH:mm:ss'") String checkDate) {
    SessionData sessionData = sessionManager.getSessionData(cid);
    SessionManager.Type type = sessionManager.getSessionDataType(cid);
    if (type == null) {
      return new JsonFailResponse("CRL по идентификатору не найден");
    }
    if (type.equals(SessionManager.Type.CRL)) {
      OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");
      try {
        // check_date is parsed with the plugin's dateFormat pattern, and the same formatter
        // renders the reply dates. A string that does not match throws ParseException, which is
        // answered as a runtime-exception response.
        DateFormat df = new SimpleDateFormat(dateFormat);
        X509Certificate subject = CommonUtils.convert(Base64.decode(certificate_64), provider);
        // The request object serves as both input and output, because check fills in validity,
        // update times and revocation details on it.
        StatusRequestInfo sri = new StatusRequestInfo(subject, df.parse(checkDate));
        ocsp.check(sri);
        CertificateStatusView status = new CertificateStatusView();
        status.setForDate(df.format(sri.getForDate()));
        status.setStatusValid(sri.isStatusValid());
        status.setStatusUpdatedAt(df.format(sri.getStatusUpdatedAt()));
        // The next update time may be absent, so null is passed through instead of being
        // formatted.
        status.setStatusNextUpdateAt(sri.getStatusNextUpdateAt() == null ? null : df.format(sri.getStatusNextUpdateAt()));
        status.setRevokedStatusInfo(sri.getRevokedStatusInfo());
        return new JsonCertificateCheckResponse(status);
      } catch (Throwable t) {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    } else {
      return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }
  }
}
