/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.RecipientInformation: one key-transport
 * recipient of an EnvelopedData.
 */
package cn.seltezo.core.ext.bc.cms;

import javax.crypto.Cipher;

import cn.seltezo.core.ext.bc.cms.jcajce.JceKeyTransEnvelopedRecipient;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.cms.EncryptedContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.IssuerAndSerialNumber;
import cn.tca.TopBasicCrypto.asn1.cms.KeyTransRecipientInfo;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientIdentifier;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.KeyTransRecipientId;

public class RecipientInformation {
    private final KeyTransRecipientInfo info;
    private final EncryptedContentInfo content;

    RecipientInformation(KeyTransRecipientInfo info, EncryptedContentInfo content) {
        this.info = info;
        this.content = content;
    }

    /** The recipient's issuer (getIssuer(), an X500Principal) and serial number (getSerialNumber()). */
    public KeyTransRecipientId getRID() {
        RecipientIdentifier rid = info.getRecipientIdentifier();
        if (rid.isTagged()) {
            return new KeyTransRecipientId(ASN1OctetString.getInstance(rid.getId()).getOctets());
        }
        IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(rid.getId());
        return new KeyTransRecipientId(issuerAndSerial.getName(), issuerAndSerial.getSerialNumber().getValue());
    }

    /** The plain content, opened with the recipient's private key. */
    public byte[] getContent(JceKeyTransEnvelopedRecipient recipient) throws CMSException {
        byte[] key = recipient.decryptKey(info.getEncryptedKey().getOctets());
        AlgorithmIdentifier alg = content.getContentEncryptionAlgorithm();
        byte[] iv = ASN1OctetString.getInstance(alg.getParameters()).getOctets();
        return CMSOperatorUtils.crypt(Cipher.DECRYPT_MODE, alg.getAlgorithm(), key, iv,
                content.getEncryptedContent().getOctets());
    }
}
