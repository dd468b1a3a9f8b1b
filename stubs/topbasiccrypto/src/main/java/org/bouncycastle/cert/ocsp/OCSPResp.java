/*
 * Part of the stand-in for the maker's TopBasicCrypto library (Bouncy Castle 1.46, relocated to
 * cn.tca.TopBasicCrypto): an OCSP response, in place of 1.46's OCSPResp, which lacks the response
 * status constants that the library's OCSP check reads.
 */
package org.bouncycastle.cert.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

public class OCSPResp {
    public static final int SUCCESSFUL = 0;
    public static final int MALFORMED_REQUEST = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int TRY_LATER = 3;
    public static final int SIG_REQUIRED = 5;
    public static final int UNAUTHORIZED = 6;

    private final OCSPResponse resp;

    public OCSPResp(OCSPResponse resp) {
        this.resp = resp;
    }

    public OCSPResp(byte[] resp) throws IOException {
        try {
            this.resp = OCSPResponse.getInstance(ASN1Object.fromByteArray(resp));
        } catch (RuntimeException e) {
            throw new IOException("malformed OCSP response: " + e.getMessage(), e);
        }
    }

    public int getStatus() {
        return resp.getResponseStatus().getValue().intValue();
    }

    /** A BasicOCSPResp for a basic response, the raw response octets otherwise, null without a body. */
    public Object getResponseObject() throws OCSPException {
        ResponseBytes body = resp.getResponseBytes();
        if (body == null) {
            return null;
        }
        if (!body.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
            return body.getResponse();
        }
        try {
            return new BasicOCSPResp(BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(body.getResponse().getOctets())));
        } catch (IOException | RuntimeException e) {
            throw new OCSPException("malformed basic OCSP response: " + e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws IOException {
        return resp.getEncoded();
    }
}
