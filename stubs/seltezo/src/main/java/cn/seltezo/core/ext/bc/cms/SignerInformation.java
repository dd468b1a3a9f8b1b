/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.SignerInformation: one SignerInfo of a
 * SignedData.
 */
package cn.seltezo.core.ext.bc.cms;

import java.io.IOException;

import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.cms.AttributeTable;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.SignerIdentifier;
import cn.tca.TopBasicCrypto.asn1.cms.SignerInfo;
import cn.tca.TopBasicCrypto.cms.SignerId;

public class SignerInformation {
    private final SignerInfo info;

    SignerInformation(SignerInfo info) {
        this.info = info;
    }

    public SignerId getSID() {
        SignerIdentifier sid = info.getSID();
        if (sid.isTagged()) {
            return new SignerId(ASN1OctetString.getInstance(sid.getId()).getOctets());
        }
        IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(sid.getId());
        return new SignerId(issuerAndSerial.getName(), issuerAndSerial.getSerialNumber().getValue());
    }

    public String getDigestAlgOID() {
        return info.getDigestAlgorithm().getAlgorithm().getId();
    }

    /** The signed attributes, or null where there are none. */
    public AttributeTable getSignedAttributes() {
        ASN1Set attrs = info.getAuthenticatedAttributes();
        return attrs == null ? null : new AttributeTable(attrs);
    }

    /** The DER SET OF the signed attributes, which the signature covers; null where there are none. */
    public byte[] getEncodedSignedAttributes() throws IOException {
        ASN1Set attrs = info.getAuthenticatedAttributes();
        return attrs == null ? null : attrs.getEncoded("DER");
    }

    public byte[] getSignature() {
        return info.getEncryptedDigest().getOctets();
    }
}
