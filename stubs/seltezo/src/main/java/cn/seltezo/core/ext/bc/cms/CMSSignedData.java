/*
 * Stand-in for the maker's cn.seltezo.core.ext.bc.cms.CMSSignedData: a PKCS#7 SignedData read with
 * TopBasicCrypto's ASN.1 classes.
 */
package cn.seltezo.core.ext.bc.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import cn.tca.TopBasicCrypto.asn1.ASN1Object;
import cn.tca.TopBasicCrypto.asn1.ASN1OctetString;
import cn.tca.TopBasicCrypto.asn1.ASN1Sequence;
import cn.tca.TopBasicCrypto.asn1.ASN1Set;
import cn.tca.TopBasicCrypto.asn1.cms.ContentInfo;
import cn.tca.TopBasicCrypto.asn1.cms.SignedData;
import cn.tca.TopBasicCrypto.asn1.cms.SignerInfo;
import cn.tca.TopBasicCrypto.asn1.x509.X509CertificateStructure;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.CMSProcessable;
import cn.tca.TopBasicCrypto.cms.CMSProcessableByteArray;
import cn.tca.TopBasicCrypto.util.CollectionStore;
import cn.tca.TopBasicCrypto.util.Store;

public class CMSSignedData {
    private final ContentInfo contentInfo;
    private final SignedData signedData;

    /** DER or BER ContentInfo of a SignedData (PKCS#7 or GM/T 0010 content type). */
    public CMSSignedData(byte[] encoded) throws CMSException {
        try {
            contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
            signedData = SignedData.getInstance(contentInfo.getContent());
        } catch (IOException | RuntimeException e) {
            throw new CMSException("malformed SignedData", e);
        }
        if (signedData == null) {
            throw new CMSException("no SignedData content");
        }
    }

    /** The encapsulated content, or null for a detached signature. */
    public CMSProcessable getSignedContent() {
        Object content = signedData.getEncapContentInfo().getContent();
        return content == null ? null : new CMSProcessableByteArray(ASN1OctetString.getInstance(content).getOctets());
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<>();
        for (Enumeration<?> e = signedData.getSignerInfos().getObjects(); e.hasMoreElements(); ) {
            signers.add(new SignerInformation(SignerInfo.getInstance(e.nextElement())));
        }
        return new SignerInformationStore(signers);
    }

    /** The certificates carried, as X509CertificateHolder. */
    public Store getCertificates() {
        List<X509CertificateHolder> certs = new ArrayList<>();
        ASN1Set set = signedData.getCertificates();
        for (Enumeration<?> e = set == null ? null : set.getObjects(); e != null && e.hasMoreElements(); ) {
            Object cert = e.nextElement();
            if (cert instanceof ASN1Sequence) {
                certs.add(new X509CertificateHolder(X509CertificateStructure.getInstance(cert)));
            }
        }
        return new CollectionStore(certs);
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public byte[] getEncoded() throws IOException {
        return contentInfo.getEncoded();
    }
}
