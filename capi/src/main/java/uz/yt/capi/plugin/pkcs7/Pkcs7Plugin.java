/*
 * Exposes PKCS#7/CMS operations as plugin functions. These functions create a signed document, add
 * signatures to an existing one with or without embedded content, and read its signer information.
 * They also verify a document either with online certificate status checks or with a CRL held in
 * the session, and attach a time-stamp token to one signer. Keys, trust stores and CRLs are found
 * in the inherited session manager by string identifiers, and the session type picks the branch:
 * an in-memory certificate and private key, a PKCS12 or YTKS key store opened with a prompted
 * password, or a token reached through a Service after a PIN check. The three signing functions
 * re-verify their own output and take the signer's raw signature from it by certificate serial
 * number. setProvider must run before any function, because it creates the key and time-stamp
 * helpers those paths use.
 */
package uz.yt.capi.plugin.pkcs7;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.DocumentOnlineVerifier;
import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.TimeStamper;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.capi.plugin.ftjc.FTJCPlugin;
import uz.yt.capi.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.capi.plugin.ftjc.signer.FTJCDocumentSigner;
import uz.yt.capi.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.capi.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.ws.provider.OfflineCertificateStatusProvider;
import uz.yt.capi.ws.verifier.DocumentOfflineVerifier;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.service.Service;

/**
 * Inherited members provider, sessionManager, name and dateFormat are used throughout without
 * being declared here. Each annotated method is a separate entry point that receives only strings
 * and resolves everything else from session data.
 */
public class Pkcs7Plugin extends AbstractPlugin
{
  // log
  private static final Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());

  // key utils
  private KeyUtils keyUtils;

  // time stamper
  private TimeStamper timeStamper;

  /** Конструктор.
    */
  public
    Pkcs7Plugin()
  {
    // Hands the short plugin name and a readable description to AbstractPlugin. No helper is built
    // here because they need the provider, which arrives later through setProvider.
    super
    (
      "pkcs7",
      "Плагин для работы с форматом PKCS#7/CMS"
    );
  }

  /**
   * The superclass keeps the provider that the signers and verifiers below receive, and both
   * helpers are rebuilt against that same provider. Calling this again replaces the helpers, so
   * all crypto in this class keeps running on one provider.
   */
  @Override
  public void
    setProvider(
      Provider     provider
    )
  {
    // для AbstractPlugin
    super.setProvider(provider);

    // создаем KeyUtils
    keyUtils = new KeyUtils(provider);

    // создаем TimeStamper
    timeStamper = new TimeStamper(provider);
  }

  /** Создает PKCS#7/CMS документ из исходного документа
    * при помощи приватного ключа и его сертификата
    *
    * возможные входящие параметры:
    *   data_64: данные, которые нужно подписать (Base64)
    *   id: идентификатор ключа (SPI.SessionManager)
    *   detached: полученный PKCS7 документ должен содержать или нет исходные данные: yes, no
    */
  @Func
  (
    name = "create_pkcs7",
    desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором"
  )
  public JsonResponse
    createPkcs7(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") final String data_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") final String id,
      @Arg(name = "detached", optional = true, desc = "Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, 'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных") final String detached
    )
  {
    // Data and type are fetched separately for the same id. The type alone decides which session
    // keys are read below, and every cast of a session value relies on that type matching what the
    // session actually holds.
    final SessionData sessionData = sessionManager.getSessionData(id);
    
    final SessionManager.Type type = sessionManager.getSessionDataType(id);
    
    // An unknown id gives a null type, so the method reports a missing key before any session
    // value is read or any prompt is shown.
    if (type == null)
    {
      return new JsonFailResponse("Ключ по идентификатору не найден");
    }
    else
    {
      // Only the exact string yes selects detached output; no, an empty string or YES all give
      // attached. Worked case: detached = "" gives attached = true, so the content is embedded and
      // later checked with verifyPkcs7Attached. The flag is computed once and shared by all three
      // key branches.
      final boolean attached = !detached.equals("yes");

      // In-memory key: certificate and private key are taken from session data as they are, so no
      // password or PIN prompt happens on this path.
      if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
      {
        try
        {
          // Decoding sits inside the try, so malformed Base64 is reported through the Throwable
          // handler as a JsonRuntimeException rather than escaping the method.
          final byte[] data = Base64.decode(data_64);

          // Kept in a local because its serial number is needed twice after signing: once to find
          // the matching signer info and once to fill the response.
          final X509Certificate signerCertificate = (X509Certificate)sessionData.get("$$CERTIFICATE");

          // The signer gets a one-element chain holding only the session certificate. The
          // key-store branch instead passes the full chain taken from the store.
          final DocumentSigner signer = new DocumentSigner
          (
            provider,
            new X509Certificate[]{signerCertificate},
            (PrivateKey)sessionData.get("$$PRIVATE_KEY")
          );

          // The same attached flag goes to the signer and to the choice of verify call below, so
          // the two agree on whether the content is inside the document.
          final byte[] pkcs7 = signer.getPkcs7
          (
            data,
            attached
          );

          // верификация PKCS#7 документа
          final DocumentVerifier verifier = new DocumentVerifier
          (
            provider,
            null
          );
          
          // The document is parsed and verified right after signing, with a null
          // trusted-certificate provider, so certificate trust plays no part in this step. The
          // resulting Pkcs7Info is what the signature value is read from, and any exception raised
          // here goes to the catch blocks.
          final Pkcs7Info info;
          
          if (attached)
          {
            info = verifier.verifyPkcs7Attached(pkcs7);
          }
          else
          {
            // A detached document carries no content, so the decoded input bytes must be handed
            // back for the signature to be checked against them.
            info = verifier.verifyPkcs7Detached(pkcs7, data);
          }
          
          // Only the serial number is compared, and the loop does not stop at the first hit. If
          // several signer infos carry this serial, the last one in iteration order supplies the
          // signature; with no match the value stays null.
          byte[] signature = null;
          for (Pkcs7SignerInfo signerInfo: info)
          {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
            {
              signature = signerInfo.getSignature();
            }
          }

          // The serial is written as lowercase hex without leading zeros, and the signature as
          // lowercase hex. For example, serial 4660 becomes 1234, and signature bytes 0x0A 0xFF
          // become 0aff. The hex serial is the same form that attach_timestamp_token_pkcs7 parses
          // back.
          return new JsonCreatePkcs7Response
          (
            Base64.toBase64String(pkcs7),
            signerCertificate.getSerialNumber().toString(16),
            Hex.toHexString(signature)
          );
        }
        catch (CMSException |
               CertificateEncodingException |
               IOException |
               OperatorCreationException ex)
        {
          // Checked failures from signing, encoding and verification are logged and returned with
          // the exception's simple class name and its message, so the caller sees, for example,
          // CMSException together with its text.
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          // Catches anything else inside the try, including runtime errors such as a failed cast
          // of a session value or a decoding error, and answers in the same shape.
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else if
      (
        type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)
      )
      {
        // The key-store prompt is given the session data, and its message shows the path from
        // $$KEY_STORE_PATH. A null result is treated as cancelled input and ends the call before
        // any key material is touched.
        String password = askKeyPassword
        (
          "Пароль ключа",
          "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
          sessionData
        );
        
        if (password == null)
        {
          return new JsonFailResponse("Ввод пароля отменен");
        }
        
        try
        {
          // Decoded after the password step, so a user who cancels never reaches decoding.
          final byte[] data = Base64.decode(data_64);

          final CertificateKeyInfo cki;

          // PKCS12 stores are reopened from the file path on every call and loaded with the
          // entered password, which is then reused for the key entry. The YTKS branch instead
          // works on a KeyStore object already held in session data under $$KEY_STORE.
          if (type.equals(SessionManager.Type.PFX_KEY_STORE))
          {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // try-with-resources closes the file stream even when load fails on a wrong password
            // or a damaged file.
            try (final FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH")))
            {
              keyStore.load(fis, password.toCharArray());
            }
            final String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
            // The alias stored in the session selects the entry. fetchKeyInfo returns the
            // certificate, chain and private key used below.
            cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
          }
          else
          {
            cki = keyUtils.fetchKeyInfo
            (
              (KeyStore)sessionData.get("$$KEY_STORE"),
              (String)sessionData.get("$$KEY_STORE_ALIAS"),
              password
            );
          }

          // The signer certificate comes from the key info, separately from the chain given to the
          // signer, and it is what the serial lookup below compares against.
          final X509Certificate signerCertificate = cki.getCertificate();
          
          // Unlike the in-memory branch, the whole chain from the key store is handed to the
          // signer.
          final DocumentSigner signer = new DocumentSigner
          (
            provider,
            cki.getCertificateChain(),
            cki.getPrivateKey()
          );

          final byte[] pkcs7 = signer.getPkcs7
          (
            data,
            attached
          );
          
          // верификация PKCS#7 документа
          final DocumentVerifier verifier = new DocumentVerifier
          (
            provider,
            null
          );
          
          final Pkcs7Info info;
          
          if (attached)
          {
            info = verifier.verifyPkcs7Attached(pkcs7);
          }
          else
          {
            info = verifier.verifyPkcs7Detached(pkcs7, data);
          }
          
          byte[] signature = null;
          for (Pkcs7SignerInfo signerInfo: info)
          {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
            {
              signature = signerInfo.getSignature();
            }
          }
          
          return new JsonCreatePkcs7Response
          (
            Base64.toBase64String(pkcs7),
            signerCertificate.getSerialNumber().toString(16),
            Hex.toHexString(signature)
          );
        }
        catch (CMSException |
               CertificateException |
               IOException |
               KeyStoreException |
               NoSuchAlgorithmException |
               OperatorCreationException |
               UnrecoverableKeyException ex)
        {
          // These checked exceptions include the key-store and unrecoverable-key failures, which a
          // wrong password can produce when the store is loaded or the key is read.
          LOG.log(Level.SEVERE, name, ex);
          
          // The session is passed to expirePassword before answering. This happens only in this
          // checked-exception handler, not in the Throwable handler below.
          expirePassword(sessionData);
          
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE))
      {
        // The token branch signs through a Service object taken from session data, not through a
        // PrivateKey.
        final Service service = (Service)sessionData.get("$$TOKEN_SERVICE");
        
        try
        {
          // The PIN is requested only when the token reports the user PIN as not yet validated, so
          // a token already in the validated state is used without a prompt.
          if (!service.getStatusInfo().isUserPinValidated())
          {
            // This prompt receives no session data. Its message shows the user PIN description and
            // the token identifier read from the session.
            final String password = askKeyPassword
            (
              "ПИН код ключа",
              "<html>Введите " + PinTypeDesc.USER_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData)
            );
            
            if (password == null)
            {
              return new JsonFailResponse("Ввод ПИН кода отменен");
            }
            else
            {
              // A rejected PIN surfaces as one of the two PIN exceptions handled at the end of
              // this branch, not as a return value.
              service.validatePin(Service.PinType.USER_PIN, password);
            }
          }
          
          // The signer certificate is taken as the first element of the stored chain.
          final X509Certificate[] chain = (X509Certificate[])sessionData.get("$$CERTIFICATE_CHAIN");
          
          // An empty chain ends the call with a fail response before any data is decoded or
          // signed.
          if (chain.length == 0)
          {
            return new JsonFailResponse("Ключ не содержит сертификат");
          }
          
          final X509Certificate signerCertificate = chain[0];
          // Data is decoded only after the PIN and chain checks pass.
          final byte[] data = Base64.decode(data_64);

          // FTJCDocumentSigner receives the full chain and the service, so signing is routed
          // through the token rather than through a key object held in memory.
          final FTJCDocumentSigner signer = new FTJCDocumentSigner
          (
            provider,
            chain,
            service
          );

          // Uses the same attached flag as the other branches, and the same re-verification and
          // serial lookup follow.
          final byte[] pkcs7 = signer.getPkcs7
          (
            data,
            attached
          );
          
          // верификация PKCS#7 документа
          final DocumentVerifier verifier = new DocumentVerifier
          (
            provider,
            null
          );
          
          final Pkcs7Info info;
          
          if (attached)
          {
            info = verifier.verifyPkcs7Attached(pkcs7);
          }
          else
          {
            info = verifier.verifyPkcs7Detached(pkcs7, data);
          }
          
          byte[] signature = null;
          for (Pkcs7SignerInfo signerInfo: info)
          {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
            {
              signature = signerInfo.getSignature();
            }
          }
          
          return new JsonCreatePkcs7Response
          (
            Base64.toBase64String(pkcs7),
            signerCertificate.getSerialNumber().toString(16),
            Hex.toHexString(signature)
          );
        }
        catch (IllegalPinException ex)
        {
          // IllegalPinException is answered with a fixed message and is not logged.
          return new JsonFailResponse("ПИН код недействителен");
        }
        catch (InvalidPinException ex)
        {
          // InvalidPinException is answered with text that FTJCPlugin.getPinLeftStr builds from
          // the user PIN type and the service. It is not logged either.
          return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
        }
        catch (Throwable t)
        {
          // Anything else, including a failed cast of a session value, is logged and reported by
          // class name and message.
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else
      {
        // Any other session type, such as a trust store or CRL id, holds no signing key and is
        // refused here.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
      }
    }
  }

  /** Добавляет подпись в PKCS#7/CMS документ.
    *
    * возможные входящие параметры:
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   id: идентификатор ключа (SPI.SessionManager)
    */
  @Func
  (
    name = "append_pkcs7_attached",
    desc = "Добавить подпись в существующий документ PKCS#7/CMS"
  )
  public JsonResponse
    appendPkcs7Attached(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") final String id
    )
  {
    // Uses the same lookup as createPkcs7, but there is no detached argument. The input must
    // already contain its content, and every branch verifies the result as attached.
    final SessionData sessionData = sessionManager.getSessionData(id);
    
    final SessionManager.Type type = sessionManager.getSessionDataType(id);
    
    if (type == null)
    {
      return new JsonFailResponse("Ключ по идентификатору не найден");
    }
    else if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
    {
      try
      {
        final X509Certificate signerCertificate = (X509Certificate)sessionData.get("$$CERTIFICATE");

        // One-element chain built from the session certificate, as in createPkcs7.
        final DocumentSigner signer = new DocumentSigner
        (
          provider,
          new X509Certificate[]{signerCertificate},
          (PrivateKey)sessionData.get("$$PRIVATE_KEY")
        );

        // The decoded input document is handed to the signer, which returns the document bytes
        // carrying the new signature.
        final byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        // Verification reads the content from the document itself, so no data argument is needed.
        final Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
        
        byte[] signature = null;
        // Earlier signers stay in the document, so the loop can see several signer infos. Only
        // those whose serial equals the new signer's are candidates, and the last one wins, which
        // matters if the same certificate has signed before.
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (CMSException |
             CertificateEncodingException |
             IOException |
             OperatorCreationException ex)
      {
        LOG.log(Level.SEVERE, name, ex);
        return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else if
    (
      type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)
    )
    {
      // Follows the createPkcs7 key-store path: the prompt receives session data and a null result
      // means cancelled. Then either the PKCS12 file or the stored YTKS key store is opened.
      final String password = askKeyPassword
      (
        "Пароль ключа",
        "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
        sessionData
      );
      
      if (password == null)
      {
        return new JsonFailResponse("Ввод пароля отменен");
      }
      
      try
      {
        final CertificateKeyInfo cki;

        if (type.equals(SessionManager.Type.PFX_KEY_STORE))
        {
          // A fresh PKCS12 KeyStore is loaded from the path on each call, so the file is read
          // again every time this function runs.
          final KeyStore keyStore = KeyStore.getInstance("PKCS12");
          try (final FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH")))
          {
            keyStore.load(fis, password.toCharArray());
          }
          final String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
          cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
        }
        else
        {
          cki = keyUtils.fetchKeyInfo
          (
            (KeyStore)sessionData.get("$$KEY_STORE"),
            (String)sessionData.get("$$KEY_STORE_ALIAS"),
            password
          );
        }

        final X509Certificate signerCertificate = cki.getCertificate();
        
        final DocumentSigner signer = new DocumentSigner
        (
          provider,
          cki.getCertificateChain(),
          cki.getPrivateKey()
        );

        // The input document is decoded only after the key is unlocked, so the password prompt
        // comes before the document is decoded.
        final byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        final Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
        
        byte[] signature = null;
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (CMSException |
             CertificateException |
             IOException |
             KeyStoreException |
             NoSuchAlgorithmException |
             OperatorCreationException |
             UnrecoverableKeyException ex)
      {
        LOG.log(Level.SEVERE, name, ex);
        
        // As in createPkcs7, expirePassword is called only for these checked failures.
        expirePassword(sessionData);
        
        return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE))
    {
      final Service service = (Service)sessionData.get("$$TOKEN_SERVICE");
      
      try
      {
        // The PIN check mirrors createPkcs7: a prompt appears only when the service reports the
        // user PIN as not validated.
        if (!service.getStatusInfo().isUserPinValidated())
        {
          final String password = askKeyPassword
          (
            "ПИН код ключа",
            "<html>Введите " + PinTypeDesc.USER_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData)
          );
          
          if (password == null)
          {
            return new JsonFailResponse("Ввод ПИН кода отменен");
          }
          else
          {
            service.validatePin(Service.PinType.USER_PIN, password);
          }
        }
        
        final X509Certificate[] chain = (X509Certificate[])sessionData.get("$$CERTIFICATE_CHAIN");

        // An empty stored chain stops the call before the document is decoded.
        if (chain.length == 0)
        {
          return new JsonFailResponse("Ключ не содержит сертификат");
        }

        final X509Certificate signerCertificate = chain[0];

        final FTJCDocumentSigner signer = new FTJCDocumentSigner
        (
          provider,
          chain,
          service
        );

        // The token signer adds its signature to the decoded document using the full chain.
        final byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        final Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
        
        byte[] signature = null;
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (IllegalPinException ex)
      {
        // Uses the same PIN exception mapping as createPkcs7: a fixed message here and a
        // remaining-attempts text below, neither logged.
        return new JsonFailResponse("ПИН код недействителен");
      }
      catch (InvalidPinException ex)
      {
        return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else
    {
      // Session types without a signing key are refused.
      return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }
  }

  /** Добавляет подпись в PKCS#7/CMS документ (detached).
    *
    * возможные входящие параметры:
    *   data_64: данные, которые подписаны (Base64)
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   id: идентификатор ключа (SPI.SessionManager)
    */
  @Func
  (
    name = "append_pkcs7_detached",
    desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа"
  )
  public JsonResponse
    appendPkcs7Detached(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") final String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") final String id
    )
  {
    // Needs both the original content and the existing detached document. The content is decoded
    // once and used both for signing and for verification.
    final SessionData sessionData = sessionManager.getSessionData(id);
    
    final SessionManager.Type type = sessionManager.getSessionDataType(id);
    
    if (type == null)
    {
      return new JsonFailResponse("Ключ по идентификатору не найден");
    }
    else if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
    {
      try
      {
        // Decoded first in this branch and inside the try, so a bad data string is reported as a
        // JsonRuntimeException.
        final byte[] data = Base64.decode(data_64);

        final X509Certificate signerCertificate = (X509Certificate)sessionData.get("$$CERTIFICATE");
        
        final DocumentSigner signer = new DocumentSigner
        (
          provider,
          new X509Certificate[]{signerCertificate},
          (PrivateKey)sessionData.get("$$PRIVATE_KEY")
        );

        // The existing document and the same data bytes go to the signer together. Because the
        // document lacks the content, the signer has to be given it.
        final byte[] pkcs7 = signer.appendPkcs7Detached
        (
          Base64.decode(pkcs7_64),
          data
        );
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        // Verification gets the same data bytes that were signed, and the new signer's signature
        // is then picked out by serial.
        final Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
        
        byte[] signature = null;
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (CMSException |
             CertificateEncodingException |
             IOException |
             OperatorCreationException ex)
      {
        LOG.log(Level.SEVERE, name, ex);
        return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else if
    (
      type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)
    )
    {
      final String password = askKeyPassword
      (
        "Пароль ключа",
        "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
        sessionData
      );
      
      if (password == null)
      {
        return new JsonFailResponse("Ввод пароля отменен");
      }
      
      try
      {
        // In this branch the data is decoded after the password prompt.
        final byte[] data = Base64.decode(data_64);

        final CertificateKeyInfo cki;

        if (type.equals(SessionManager.Type.PFX_KEY_STORE))
        {
          final KeyStore keyStore = KeyStore.getInstance("PKCS12");
          try (final FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH")))
          {
            keyStore.load(fis, password.toCharArray());
          }
          final String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
          // Same alias-based extraction as the other key-store branches.
          cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
        }
        else
        {
          cki = keyUtils.fetchKeyInfo
          (
            (KeyStore)sessionData.get("$$KEY_STORE"),
            (String)sessionData.get("$$KEY_STORE_ALIAS"),
            password
          );
        }

        final X509Certificate signerCertificate = cki.getCertificate();
        
        final DocumentSigner signer = new DocumentSigner
        (
          provider,
          cki.getCertificateChain(),
          cki.getPrivateKey()
        );

        final byte[] pkcs7 = signer.appendPkcs7Detached
        (
          Base64.decode(pkcs7_64),
          data
        );
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        final Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
        
        byte[] signature = null;
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (CMSException |
             CertificateException |
             IOException |
             KeyStoreException |
             NoSuchAlgorithmException |
             OperatorCreationException |
             UnrecoverableKeyException ex)
      {
        LOG.log(Level.SEVERE, name, ex);
        
        // expirePassword runs only for these checked failures.
        expirePassword(sessionData);
        
        return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE))
    {
      final Service service = (Service)sessionData.get("$$TOKEN_SERVICE");
      
      try
      {
        // Same PIN flow as the other token branches.
        if (!service.getStatusInfo().isUserPinValidated())
        {
          final String password = askKeyPassword
          (
            "ПИН код ключа",
            "<html>Введите " + PinTypeDesc.USER_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData)
          );
          
          if (password == null)
          {
            return new JsonFailResponse("Ввод ПИН кода отменен");
          }
          else
          {
            service.validatePin(Service.PinType.USER_PIN, password);
          }
        }
        
        final X509Certificate[] chain = (X509Certificate[])sessionData.get("$$CERTIFICATE_CHAIN");

        if (chain.length == 0)
        {
          return new JsonFailResponse("Ключ не содержит сертификат");
        }

        final X509Certificate signerCertificate = chain[0];
        // Data is decoded only after the PIN and chain checks pass.
        final byte[] data = Base64.decode(data_64);

        final FTJCDocumentSigner signer = new FTJCDocumentSigner
        (
          provider,
          chain,
          service
        );

        // The token signer receives the existing document and the content, because the document
        // does not carry it.
        final byte[] pkcs7 = signer.appendPkcs7Detached
        (
          Base64.decode(pkcs7_64),
          data
        );
        
        // верификация PKCS#7 документа
        final DocumentVerifier verifier = new DocumentVerifier
        (
          provider,
          null
        );
        
        final Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
        
        byte[] signature = null;
        for (Pkcs7SignerInfo signerInfo: info)
        {
          if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
          {
            signature = signerInfo.getSignature();
          }
        }
        
        return new JsonCreatePkcs7Response
        (
          Base64.toBase64String(pkcs7),
          signerCertificate.getSerialNumber().toString(16),
          Hex.toHexString(signature)
        );
      }
      catch (IllegalPinException ex)
      {
        // Same PIN exception mapping as the other token branches.
        return new JsonFailResponse("ПИН код недействителен");
      }
      catch (InvalidPinException ex)
      {
        return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
      }
      catch (Throwable t)
      {
        LOG.log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
      }
    }
    else
    {
      // Session types without a signing key are refused.
      return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }
  }

  /** Получает информацию о PKCS#7/CMS документе (attached).
    *
    * возможные входящие параметры:
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager) или пустое значение
    */
  @Func
  (
    name = "get_pkcs7_attached_info",
    desc = "Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ"
  )
  public JsonResponse
    getPkcs7AttachedInfo(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", optional = true, desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым") final String tsid
    )
  {
    // Everything, including the trust-store lookup, sits inside one try, so a failure at any step
    // becomes a JsonRuntimeException.
    try
    {
      // Stays null when tsid is empty. DocumentVerifier then receives null, the same value the
      // signing functions pass when they re-verify.
      TrustedCertificateProvider tcp = null;
      // Each call builds its own SimpleDateFormat from the inherited dateFormat pattern, so no
      // formatter instance is shared between calls.
      ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

      // An empty tsid skips the trust store entirely. A non-empty one must name a TRUST_STORE
      // session that holds a provider, or the call fails.
      if (!tsid.isEmpty())
      {
        final SessionData sessionData = sessionManager.getSessionData(tsid);

        final SessionManager.Type type = sessionManager.getSessionDataType(tsid);

        if (type == null)
        {
          return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
        }
        else if (type.equals(SessionManager.Type.TRUST_STORE))
        {
          // The provider is stored under $$TRUSTED_CERTIFICATE_PROVIDER. A trust-store session
          // without it is reported separately from an unknown id.
          tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

          if (tcp == null)
          {
            return new JsonFailResponse("На найден провайдер доверенных сертификатов");
          }
        }
        else
        {
          // Ids of other types, such as a signing key, are refused as trust stores.
          return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
        }
      }

      final DocumentVerifier verifier = new DocumentVerifier(provider, tcp);

      // The document is decoded and verified in one step, with the content read from inside it.
      final Pkcs7Info pkcs7Info = verifier.verifyPkcs7Attached(Base64.decode(pkcs7_64));

      // The model result is converted into the view object that is wrapped in the response.
      final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

      return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
    }
    catch (CMSException ex)
    {
      // CMSException is handled exactly like the Throwable clause below; the separate clause only
      // names it.
      LOG.log(Level.SEVERE, name, ex);
      return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  /** Получает информацию о PKCS#7/CMS документе (detached).
    *
    * возможные входящие параметры:
    *   data_64: данные, которые подписаны (Base64)
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager) или пустое значение
    */
  @Func
  (
    name = "get_pkcs7_detached_info",
    desc = "Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ"
  )
  public JsonResponse
    getPkcs7DetachedInfo(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") final String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", optional = true, desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым") final String tsid
    )
  {
    try
    {
      // The content is decoded before the trust store is checked, so a bad data string fails first
      // even when tsid is also wrong.
      final byte[] data = Base64.decode(data_64);

      TrustedCertificateProvider tcp = null;
      ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

      // Same tsid rules as the attached variant: empty means no trust provider, and anything else
      // must be a TRUST_STORE holding one.
      if (!tsid.isEmpty())
      {
        final SessionData sessionData = sessionManager.getSessionData(tsid);

        final SessionManager.Type type = sessionManager.getSessionDataType(tsid);

        if (type == null)
        {
          return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
        }
        else if (type.equals(SessionManager.Type.TRUST_STORE))
        {
          tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

          if (tcp == null)
          {
            return new JsonFailResponse("На найден провайдер доверенных сертификатов");
          }
        }
        else
        {
          return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
        }
      }

      final DocumentVerifier verifier = new DocumentVerifier(provider, tcp);

      // Both the document and the content are passed, because a detached document cannot be
      // checked without the bytes it covers.
      final Pkcs7Info pkcs7Info = verifier.verifyPkcs7Detached
      (
        Base64.decode(pkcs7_64),
        data
      );

      final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

      return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
    }
    catch (CMSException ex)
    {
      LOG.log(Level.SEVERE, name, ex);
      return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  /** Верификация PKCS#7/CMS документа (attached) с проверкой статуса сертификата по OCSP.
    *
    * возможные входящие параметры:
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager) или пустое значение
    *   rid: идентификатор ключа для подписания OCSP запросов (SPI.SessionManager) или пустое значение
    */
  @Func
  (
    name = "verify_pkcs7_attached",
    desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ"
  )
  public JsonResponse
    verifyPkcs7Attached(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", optional = true, desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") final String tsid,
      @Arg(name = "rid", optional = true, desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым") final String rid
    )
  {
    // Unlike the info functions, the trust-store and requester lookups here sit outside any try.
    // Only key unlocking and the final verification are wrapped.
    TrustedCertificateProvider tcp = null;
    CertificateStatusProvder csp = null;
    ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

    // The trust store is resolved first because tcp is passed into every status provider built
    // below. With an empty tsid, both the status provider and the verifier receive null.
    if (!tsid.isEmpty())
    {
      final SessionData sessionData = sessionManager.getSessionData(tsid);

      final SessionManager.Type type = sessionManager.getSessionDataType(tsid);

      if (type == null)
      {
        return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.TRUST_STORE))
      {
        tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

        if (tcp == null)
        {
          return new JsonFailResponse("На найден провайдер доверенных сертификатов");
        }
      }
      else
      {
        return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
      }
    }

    // rid names a key used to sign status requests. An empty rid leaves the status provider
    // without requester credentials.
    if (!rid.isEmpty())
    {
      final SessionData sessionData = sessionManager.getSessionData(rid);
      
      final SessionManager.Type type = sessionManager.getSessionDataType(rid);
      
      if (type == null)
      {
        return new JsonFailResponse("Ключ по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
      {
        try
        {
          // In-memory requester: certificate and private key are taken straight from the session.
          final X509Certificate certificate = (X509Certificate)sessionData.get("$$CERTIFICATE");
          final PrivateKey privateKey = (PrivateKey)sessionData.get("$$PRIVATE_KEY");

          // The certificate is re-encoded into a BouncyCastle X509CertificateHolder, which is why
          // CertificateEncodingException and IOException are caught. The trust provider passed
          // here may be null.
          csp = new DefaultCertificateStatusProvder
          (
            provider,
            tcp,
            new X509CertificateHolder(certificate.getEncoded()),
            privateKey
          );
        }
        catch (CertificateEncodingException |
               IOException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else if
      (
        type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)
      )
      {
        // Key-store requester: same password prompt and cancellation rule as in the signing
        // functions.
        final String password = askKeyPassword
        (
          "Пароль ключа",
          "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
          sessionData
        );
        
        if (password == null)
        {
          return new JsonFailResponse("Ввод пароля отменен");
        }
        
        try
        {
          final CertificateKeyInfo cki;

          // Same PKCS12 or YTKS split as the signing functions. Only the entry's certificate and
          // private key are used afterwards, not its chain.
          if (type.equals(SessionManager.Type.PFX_KEY_STORE))
          {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (final FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH")))
            {
              keyStore.load(fis, password.toCharArray());
            }
            final String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
            cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
          }
          else
          {
            cki = keyUtils.fetchKeyInfo
            (
              (KeyStore)sessionData.get("$$KEY_STORE"),
              (String)sessionData.get("$$KEY_STORE_ALIAS"),
              password
            );
          }

          final X509Certificate certificate = cki.getCertificate();
          final PrivateKey privateKey = cki.getPrivateKey();

          csp = new DefaultCertificateStatusProvder
          (
            provider,
            tcp,
            new X509CertificateHolder(certificate.getEncoded()),
            privateKey
          );
        }
        catch (CertificateException |
               IOException |
               KeyStoreException |
               NoSuchAlgorithmException |
               UnrecoverableKeyException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          
          // expirePassword is called for these checked failures before answering.
          expirePassword(sessionData);
          
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else
      {
        // Token sessions are not accepted as requesters here; only in-memory keys and the two
        // key-store types are.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
      }
    }
    else
    {
      // Without rid, the status provider is built from the crypto provider and the trust provider
      // alone.
      csp = new DefaultCertificateStatusProvder(provider, tcp);
    }

    try
    {
      // The online verifier receives both the trust provider and the status provider chosen above.
      final DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(provider, tcp, csp);

      // The decoded document is checked with verifyPkcs7WithTimeStampAttached, with the content
      // taken from inside the document.
      final Pkcs7Info pkcs7Info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));

      final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

      return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
    }
    catch (CMSException ex)
    {
      LOG.log(Level.SEVERE, name, ex);
      return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  /** Верификация PKCS#7/CMS документа (attached) с поддержкой CRL.
    *
    * возможные входящие параметры:
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager)
    *   cid: идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн
    */
  @Func
  (
    name = "verify_pkcs7_attached_crl",
    desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ"
  )
  public JsonResponse
    verifyPkcs7AttachedCrl(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") final String tsid,
      @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") final String cid
    )
  {
    // Both tsid and cid are required here and no empty check is made. An id whose type lookup
    // returns null ends the call with a fail response.
    TrustedCertificateProvider tcp = null;
    ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

    // sessionData and type are not final because they are reused for the CRL lookup once the trust
    // store passes.
    SessionData sessionData = sessionManager.getSessionData(tsid);

    SessionManager.Type type = sessionManager.getSessionDataType(tsid);

    if (type == null)
    {
      return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
    }
    else if (type.equals(SessionManager.Type.TRUST_STORE))
    {
      tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

      if (tcp == null)
      {
        return new JsonFailResponse("На найден провайдер доверенных сертификатов");
      }

      // The CRL id is looked up only after the trust store and its provider are confirmed, so a
      // wrong tsid is reported before cid is examined.
      sessionData = sessionManager.getSessionData(cid);

      type = sessionManager.getSessionDataType(cid);

      if (type == null)
      {
        return new JsonFailResponse("CRL по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.CRL))
      {
        // CRL sessions hold an OfflineCertificateStatusProvider under
        // $$OFFLINE_CERTIFICATE_STATUS_PROVIDER. It takes the place of the online status provider.
        final OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider)sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

        try
        {
          // The offline verifier combines the required trust provider with the CRL-based status
          // provider.
          final DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);

          final Pkcs7Info pkcs7Info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));

          final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

          return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
        }
        catch (CMSException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else
      {
        // A cid that names another kind of session is refused.
        return new JsonFailResponse("Несоответствующий CRL идентификатор");
      }
    }
    else
    {
      // A tsid that is not a trust store is refused before cid is looked at.
      return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
    }
  }

  /** Верификация PKCS#7/CMS документа (detached) с проверкой статуса сертификата по OCSP.
    *
    * возможные входящие параметры:
    *   data_64: данные, которые подписаны (Base64)
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager) или пустое значение
    *   rid: идентификатор ключа для подписания OCSP запросов (SPI.SessionManager) или пустое значение
    */
  @Func
  (
    name = "verify_pkcs7_detached",
    desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ"
  )
  public JsonResponse
    verifyPkcs7Detached(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") final String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", optional = true, desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для вырификация сертификатов") final String tsid,
      @Arg(name = "rid", optional = true, desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым") final String rid
    )
  {
    TrustedCertificateProvider tcp = null;
    CertificateStatusProvder csp = null;
    ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

    // Same tsid rules as the attached online variant, also outside any try.
    if (!tsid.isEmpty())
    {
      final SessionData sessionData = sessionManager.getSessionData(tsid);

      final SessionManager.Type type = sessionManager.getSessionDataType(tsid);

      if (type == null)
      {
        return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.TRUST_STORE))
      {
        tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

        if (tcp == null)
        {
          return new JsonFailResponse("На найден провайдер доверенных сертификатов");
        }
      }
      else
      {
        return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
      }
    }

    // Same requester rules as verify_pkcs7_attached: an in-memory key or a key store, with token
    // sessions refused.
    if (!rid.isEmpty())
    {
      final SessionData sessionData = sessionManager.getSessionData(rid);
      
      final SessionManager.Type type = sessionManager.getSessionDataType(rid);
      
      if (type == null)
      {
        return new JsonFailResponse("Ключ по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
      {
        try
        {
          final X509Certificate certificate = (X509Certificate)sessionData.get("$$CERTIFICATE");
          final PrivateKey privateKey = (PrivateKey)sessionData.get("$$PRIVATE_KEY");

          // Re-encodes the session certificate into a holder for the status provider.
          csp = new DefaultCertificateStatusProvder
          (
            provider,
            tcp,
            new X509CertificateHolder(certificate.getEncoded()),
            privateKey
          );
        }
        catch (CertificateEncodingException |
               IOException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else if
      (
        type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)
      )
      {
        // Same password prompt, where null means cancelled.
        final String password = askKeyPassword
        (
          "Пароль ключа",
          "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
          sessionData
        );
        
        if (password == null)
        {
          return new JsonFailResponse("Ввод пароля отменен");
        }
        
        try
        {
          final CertificateKeyInfo cki;

          if (type.equals(SessionManager.Type.PFX_KEY_STORE))
          {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (final FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH")))
            {
              keyStore.load(fis, password.toCharArray());
            }
            final String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
            cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
          }
          else
          {
            cki = keyUtils.fetchKeyInfo
            (
              (KeyStore)sessionData.get("$$KEY_STORE"),
              (String)sessionData.get("$$KEY_STORE_ALIAS"),
              password
            );
          }

          // Only the entry's certificate and key are taken; the chain is not passed to the status
          // provider.
          final X509Certificate certificate = cki.getCertificate();
          final PrivateKey privateKey = cki.getPrivateKey();

          csp = new DefaultCertificateStatusProvder
          (
            provider,
            tcp,
            new X509CertificateHolder(certificate.getEncoded()),
            privateKey
          );
        }
        catch (CertificateException |
               IOException |
               KeyStoreException |
               NoSuchAlgorithmException |
               UnrecoverableKeyException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else
      {
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
      }
    }
    else
    {
      // Without rid, the status provider gets no requester certificate or key.
      csp = new DefaultCertificateStatusProvder(provider, tcp);
    }

    try
    {
      // The content is decoded only in this final step, after any password prompt for rid.
      final byte[] data = Base64.decode(data_64);
      final DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(provider, tcp, csp);

      // Both document and content are passed, because the detached document lacks the signed
      // bytes.
      final Pkcs7Info pkcs7Info = verifier.verifyPkcs7WithTimeStampDetached
      (
        Base64.decode(pkcs7_64),
        data
      );

      final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

      return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
    }
    catch (CMSException ex)
    {
      LOG.log(Level.SEVERE, name, ex);
      return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, name, t);
      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }

  /** Верификация PKCS#7/CMS документа (detached) с поддержкой CRL.
    *
    * возможные входящие параметры:
    *   data_64: данные, которые подписаны (Base64)
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   tsid: идентификатор хранилища доверенных сертификатов (SPI.SessionManager)
    *   cid: идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн
    */
  @Func
  (
    name = "verify_pkcs7_detached_crl",
    desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ"
  )
  public JsonResponse
    verifyPkcs7DetachedCrl(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") final String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") final String tsid,
      @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") final String cid
    )
  {
    TrustedCertificateProvider tcp = null;
    ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

    // The trust store is checked first, and the same variables are reused for the CRL lookup.
    SessionData sessionData = sessionManager.getSessionData(tsid);

    SessionManager.Type type = sessionManager.getSessionDataType(tsid);

    if (type == null)
    {
      return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
    }
    else if (type.equals(SessionManager.Type.TRUST_STORE))
    {
      tcp = (TrustedCertificateProvider)sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

      if (tcp == null)
      {
        return new JsonFailResponse("На найден провайдер доверенных сертификатов");
      }

      // The CRL id is read only after the trust store and its provider are confirmed.
      sessionData = sessionManager.getSessionData(cid);

      type = sessionManager.getSessionDataType(cid);

      if (type == null)
      {
        return new JsonFailResponse("CRL по идентификатору не найден");
      }
      else if (type.equals(SessionManager.Type.CRL))
      {
        // The CRL-based status provider replaces the online one for this check.
        final OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider)sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

        try
        {
          // Content and document are decoded inside the try, after both ids have been checked.
          final byte[] data = Base64.decode(data_64);
          final DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);

          final Pkcs7Info pkcs7Info = verifier.verifyPkcs7WithTimeStampDetached
          (
            Base64.decode(pkcs7_64),
            data
          );

          final Pkcs7InfoView pkcs7InfoView = mvc.get(pkcs7Info);

          return new JsonGetPkcs7InfoResponse(pkcs7InfoView);
        }
        catch (CMSException ex)
        {
          LOG.log(Level.SEVERE, name, ex);
          return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        }
        catch (Throwable t)
        {
          LOG.log(Level.SEVERE, name, t);
          return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
      }
      else
      {
        return new JsonFailResponse("Несоответствующий CRL идентификатор");
      }
    }
    else
    {
      return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
    }
  }

  /** Прикрепляет времянной штамп к PKCS#7/CMS документу.
    *
    * возможные входящие параметры:
    *   pkcs7_64: созданный ранее документ PKCS#7/CMS (Base64)
    *   signer_serial_number: серийный номер сертификата подписавшего документ, на подпись
    *         которого будет прикреплен токен штампа времени
    *   timestamp_token_64: токен штампа времени (полученный из функции других плагинов), (Base64)
    */
  @Func
  (
    name = "attach_timestamp_token_pkcs7",
    desc = "Прикрепить токен штампа времени к документу PKCS#7/CMS"
  )
  public JsonResponse
    attachTimeStampTokenPkcs7(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") final String pkcs7_64,
      @Arg(name = "signer_serial_number", desc = "Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени") final String signerSerialNumber,
      @Arg(name = "timestamp_token_64", desc = "Токен штампа времени (полученный из функции других плагинов)") final String timestamp_token_64
    )
  {
    // No session lookup happens: the document, signer serial and token all arrive as arguments,
    // and only timeStamper from setProvider is needed.
    try
    {
      // The serial is parsed as base 16, the same form the create and append functions return:
      // 1234 becomes 4660. A non-hex string throws NumberFormatException, which the Throwable
      // handler catches.
      final byte[] pkcs7 = timeStamper.attachTimeStampToken
      (
        Base64.decode(pkcs7_64),
        new BigInteger(signerSerialNumber, 16),
        Base64.decode(timestamp_token_64)
      );
      
      // The serial string is echoed back exactly as given, and the signature field is null because
      // no signature value is read out of the new document.
      return new JsonCreatePkcs7Response
      (
        Base64.toBase64String(pkcs7),
        signerSerialNumber,
        null
      );
    }
    catch (CMSException |
           CertificateEncodingException |
           IOException |
           NoSuchAlgorithmException |
           ProviderException |
           SignerNotFoundException |
           TSPException ex)
    {
      // The listed checked exceptions are logged and answered with the class name and message, the
      // same shape as the Throwable clause below.
      LOG.log(Level.SEVERE, name, ex);

      return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, name, t);

      return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }
  }
}
