/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.asn1.cms.CMSObjectIdentifiers: the PKCS#7 content
 * types and their GM/T 0010 twins.
 */
package cn.seltezo.core.ext.bc.asn1.cms;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.pkcs.PKCSObjectIdentifiers;

public interface CMSObjectIdentifiers {
    ASN1ObjectIdentifier signedData = PKCSObjectIdentifiers.signedData;
    ASN1ObjectIdentifier envelopedData = PKCSObjectIdentifiers.envelopedData;
    ASN1ObjectIdentifier signedAndEnvelopedData = PKCSObjectIdentifiers.signedAndEnvelopedData;
    ASN1ObjectIdentifier digestedData = PKCSObjectIdentifiers.digestedData;
    ASN1ObjectIdentifier encryptedData = PKCSObjectIdentifiers.encryptedData;

    ASN1ObjectIdentifier gm_signedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    ASN1ObjectIdentifier gm_envelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    ASN1ObjectIdentifier gm_signedAndEnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");
    ASN1ObjectIdentifier gm_digestedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.5");
    ASN1ObjectIdentifier gm_encryptedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.6");
}
