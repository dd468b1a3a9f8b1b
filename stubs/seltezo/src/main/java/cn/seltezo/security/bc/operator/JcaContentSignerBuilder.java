/*
 * Stand-in for the maker's cn.seltezo.security.bc.operator.JcaContentSignerBuilder: a TopBasicCrypto
 * ContentSigner over Bouncy Castle's JCA content signer.
 */
package cn.seltezo.security.bc.operator;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;

import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.operator.ContentSigner;
import cn.tca.TopBasicCrypto.operator.OperatorCreationException;

public class JcaContentSignerBuilder {
    private final String signatureAlgorithm;

    /** signatureAlgorithm such as "SM3withSM2" or "SHA1withRSA". */
    public JcaContentSignerBuilder(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public ContentSigner build(PrivateKey privateKey) throws OperatorCreationException {
        final org.bouncycastle.operator.ContentSigner signer;
        final AlgorithmIdentifier algId;
        try {
            signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            algId = AlgorithmIdentifier.getInstance(
                    cn.tca.TopBasicCrypto.asn1.ASN1Object.fromByteArray(signer.getAlgorithmIdentifier().getEncoded()));
        } catch (org.bouncycastle.operator.OperatorCreationException | IOException e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return signer.getOutputStream();
            }

            @Override
            public byte[] getSignature() {
                return signer.getSignature();
            }
        };
    }
}
