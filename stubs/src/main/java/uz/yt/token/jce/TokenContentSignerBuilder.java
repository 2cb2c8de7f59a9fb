/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: a BouncyCastle
 * ContentSigner whose signature the token makes with its key. Both forms sign the bytes written
 * to the signer with the key's default signature algorithm (DefaultAlgParams): build() for CMS
 * (the signed attributes), build(digestAlgorithm) for a digest computed beforehand.
 */
package uz.yt.token.jce;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.token.exception.ServiceException;
import uz.yt.token.service.Service;

public class TokenContentSignerBuilder {

    private final Service service;
    private final Provider provider;

    public TokenContentSignerBuilder(Service service, Provider provider) {
        this.service = service;
        this.provider = provider;
    }

    public ContentSigner build() throws OperatorCreationException {
        final AlgorithmIdentifier algId;
        try {
            algId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(DefaultAlgParams.getDefaultSignatureAlg(service.getKeyAlgorithm()));
        } catch (ServiceException | IllegalArgumentException e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return bos;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return service.sign(bos.toByteArray(), provider);
                } catch (Exception e) {
                    throw new RuntimeOperatorException(e.getMessage(), e);
                }
            }
        };
    }

    // the bytes written are the digest (made with digestAlgorithm), signed as MessageSigner signs a digest
    public ContentSigner build(String digestAlgorithm) throws OperatorCreationException {
        return build();
    }
}
