/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.CMSEnvelopedData: a PKCS#7 EnvelopedData read
 * with TopBasicCrypto's ASN.1 classes.
 */
package cn.seltezo.core.ext.bc.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import cn.tca.TopBasicCrypto.asn1.ASN1Object;
import cn.tca.TopBasicCrypto.asn1.cms.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.EnvelopedData;
import cn.tca.TopBasicCrypto.asn1.cms.KeyTransRecipientInfo;
import cn.tca.TopBasicCrypto.asn1.cms.RecipientInfo;
import cn.tca.TopBasicCrypto.cms.CMSException;

public class CMSEnvelopedData {
    private final ContentInfo contentInfo;
    private final EnvelopedData envelopedData;

    /** DER or BER ContentInfo of an EnvelopedData (PKCS#7 or GM/T 0010 content type). */
    public CMSEnvelopedData(byte[] encoded) throws CMSException {
        try {
            contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
            envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
        } catch (IOException | RuntimeException e) {
            throw new CMSException("malformed EnvelopedData", e);
        }
        if (envelopedData == null) {
            throw new CMSException("no EnvelopedData content");
        }
    }

    /** The key-transport recipients; recipients of other kinds are left out. */
    public RecipientInformationStore getRecipientInfos() {
        List<RecipientInformation> recipients = new ArrayList<>();
        for (Enumeration<?> e = envelopedData.getRecipientInfos().getObjects(); e.hasMoreElements(); ) {
            RecipientInfo info = RecipientInfo.getInstance(e.nextElement());
            if (!info.isTagged()) {
                recipients.add(new RecipientInformation(KeyTransRecipientInfo.getInstance(info.getInfo()),
                        envelopedData.getEncryptedContentInfo()));
            }
        }
        return new RecipientInformationStore(recipients);
    }

    public byte[] getEncoded() throws IOException {
        return contentInfo.getEncoded();
    }
}
