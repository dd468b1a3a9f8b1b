/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.CMSAlgorithm: the content ciphers of the
 * library's envelopes.
 */
package cn.seltezo.core.ext.bc.cms;

import cn.tca.TopBasicCrypto.asn1.ASN1ObjectIdentifier;

public class CMSAlgorithm {
    public static final ASN1ObjectIdentifier DES_EDE3_CBC = cn.tca.TopBasicCrypto.cms.CMSAlgorithm.DES_EDE3_CBC;
    public static final ASN1ObjectIdentifier AES128_CBC = cn.tca.TopBasicCrypto.cms.CMSAlgorithm.AES128_CBC;
    /** SM4 in CBC mode (GM/T 0006). */
    public static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
}
