/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.SignerInfoGenerator: makes the SignerInfo of
 * one signer. The digestAlgorithm is the hash's own OID (SM3 1.2.156.10197.1.401, SHA1 1.3.14.3.2.26),
 * since Bouncy Castle 1.46 finds no digest for SM3withSM2.
 */
package cn.seltezo.core.ext.bc.cms;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import cn.seltezo.security.x509.AlgorithmId;
import cn.tca.TopBasicCrypto.asn1.ASN1EncodableVector;
import cn.tca.TopBasicCrypto.asn1.ASN1Object;
import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.DEROctetString;
import cn.tca.TopBasicCrypto.asn1.DERSet;
import cn.tca.TopBasicCrypto.asn1.cms.Attribute;
import cn.tca.TopBasicCrypto.asn1.cms.CMSAttributes;
import cn.tca.TopBasicCrypto.asn1.cms.SignerIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.cms.Time;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;

public class SignerInfoGenerator {
    private final X509CertificateHolder signerCert;
    private final AlgorithmId digest;
    private final Signature signer;
    private final boolean signedAttributes;

    /**
     * @param signerCert       the signer's certificate, named by issuer and serial number
     * @param digestAlgorithm  "SHA1", "SHA256" or "SM3"
     * @param signer           a Signature initialised for signing, such as "SM3withSM2" or "SHA1withRSA"
     * @param signedAttributes whether to sign the attributes content-type, signing-time and
     *                         message-digest instead of the content itself
     */
    public SignerInfoGenerator(X509CertificateHolder signerCert, String digestAlgorithm, Signature signer,
            boolean signedAttributes) throws NoSuchAlgorithmException {
        this.signerCert = signerCert;
        this.digest = AlgorithmId.get(digestAlgorithm);
        this.signer = signer;
        this.signedAttributes = signedAttributes;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return new AlgorithmIdentifier(digest.getOID());
    }

    public SignerInfo generate(ASN1ObjectIdentifier contentType, byte[] content) throws CMSException {
        try {
            ASN1Set attrs = null;
            byte[] toSign = content;
            if (signedAttributes) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
                v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
                byte[] hash = MessageDigest.getInstance(digest.getName()).digest(content);
                v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
                attrs = new DERSet(v);
                toSign = attrs.getEncoded("DER");
            }
            signer.update(toSign);
            AlgorithmIdentifier sigAlg = AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(
                    new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithm()).getEncoded()));
            return new SignerInfo(new SignerIdentifier(signerCert.getIssuerAndSerialNumber()), getDigestAlgorithm(),
                    attrs, sigAlg, new DEROctetString(signer.sign()), null);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new CMSException("cannot sign: " + e.getMessage(), e);
        }
    }
}
