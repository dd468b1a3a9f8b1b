/*
 * Wraps a PKCS#10 certification request read from PEM or bare Base64 text, and writes it back out
 * as Base64 or as PEM-armored text. The constructor strips any recognised armor and line breaks,
 * then decodes and parses the request. subject, toPem and toBase64 all read the parsed request.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.pkcs.CertificationRequest;

import java.io.IOException;

public class Csr {
    private CertificationRequest csr;
    private final static String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private final static String END_CERT = "-----END CERTIFICATE-----";
    private final static String BEGIN_NEW_REQUEST = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    private final static String END_NEW_REQUEST = "-----END NEW CERTIFICATE REQUEST-----";
    private final static String BEGIN_REQUEST = "-----BEGIN CERTIFICATE REQUEST-----";
    private final static String END_REQUEST = "-----END CERTIFICATE REQUEST-----";

    /**
     * PEM input is accepted in the CERTIFICATE, NEW CERTIFICATE REQUEST or CERTIFICATE REQUEST
     * armor; bare Base64 skips the stripping.
     */
    public Csr(String b64Str) throws CertApiException {
        // Line breaks are removed only when a BEGIN marker is found; bare Base64 reaches
        // TCAUtil.decode unchanged, line breaks included.
        if(b64Str.contains(BEGIN_CERT)||b64Str.contains(BEGIN_NEW_REQUEST)||b64Str.contains(BEGIN_REQUEST))
        {
            b64Str = b64Str.replaceAll(BEGIN_CERT,"");
            b64Str = b64Str.replaceAll(END_CERT,"");
            b64Str = b64Str.replaceAll(BEGIN_NEW_REQUEST,"");
            b64Str = b64Str.replaceAll(END_NEW_REQUEST,"");
            b64Str = b64Str.replaceAll(BEGIN_REQUEST,"");
            b64Str = b64Str.replaceAll(END_REQUEST,"");
            b64Str = b64Str.replaceAll("\r","");
            b64Str = b64Str.replaceAll("\n","");
        }
        csr = CertificationRequest.getInstance(TCAUtil.decode(b64Str));
    }

    public String subject() {
        return csr.getCertificationRequestInfo().getSubject().toString();
    }

    public String toPem() throws CertApiException {
        try {
            String b64Str = TCAUtil.encode(csr.getEncoded());
            // Output uses the CERTIFICATE armor, not a REQUEST armor, and the constructor accepts
            // it back.
            String ret = BEGIN_CERT + "\n";
            // Full 64-character lines come first. For example, 150 characters give two full lines
            // (0-63 and 64-127) and then a 22-character tail starting at 128.
            for (int i = 0; i < b64Str.length() / 64; i++) {
                ret += b64Str.substring(i*64, i*64+64) + "\n";
            }
            // trailing partial line
            if (b64Str.length() % 64 != 0) {
                ret += b64Str.substring(b64Str.length() / 64 * 64) + "\n";
            }
            ret += END_CERT;
            return ret;
        } catch (Exception e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_CSRTOPEM, e);
        }
    }

    public String toBase64() throws CertApiException {
        try {
            return TCAUtil.encode(csr.getEncoded());
        } catch (IOException e) {
            throw new CertApiException(TCAErrCode.ERR_CERT_ENCODING, e);
        }
    }
}
