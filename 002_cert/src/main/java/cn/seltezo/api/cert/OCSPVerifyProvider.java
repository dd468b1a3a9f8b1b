/*
 * Verifies a certificate against a configured CA and, when revocation checking is on, asks an OCSP
 * responder over HTTP for its status. config(VerifierConfig) must run first, since verify reads
 * the CA certificate, URL and flag it stores. verify runs the inherited chain check, then builds a
 * request with a fresh 16-byte nonce and posts it. handleRep then requires a successful status and
 * the same nonce echoed back. It checks the response signature with the responder's first
 * certificate or the CA key, then reads the single statuses. The signature check goes through
 * provider and verifier objects that buffer the signed bytes and call java.security.Signature.
 */
package cn.seltezo.api.cert;

import cn.tca.TopBasicCrypto.asn1.DERObjectIdentifier;
import cn.tca.TopBasicCrypto.asn1.ocsp.OCSPObjectIdentifiers;
import cn.tca.TopBasicCrypto.asn1.x509.AlgorithmIdentifier;
import cn.tca.TopBasicCrypto.asn1.x509.X509ExtensionsGenerator;
import cn.tca.TopBasicCrypto.cert.X509CertificateHolder;
import cn.tca.TopBasicCrypto.cert.ocsp.BasicOCSPResp;
import cn.tca.TopBasicCrypto.cert.ocsp.CertificateID;
import cn.tca.TopBasicCrypto.cert.ocsp.CertificateStatus;
import cn.tca.TopBasicCrypto.cert.ocsp.OCSPException;
import cn.tca.TopBasicCrypto.cert.ocsp.OCSPReqBuilder;
import cn.tca.TopBasicCrypto.cert.ocsp.OCSPResp;
import cn.tca.TopBasicCrypto.cert.ocsp.RevokedStatus;
import cn.tca.TopBasicCrypto.cert.ocsp.SingleResp;
import cn.tca.TopBasicCrypto.cert.ocsp.UnknownStatus;
import cn.tca.TopBasicCrypto.operator.ContentVerifier;
import cn.tca.TopBasicCrypto.operator.ContentVerifierProvider;
import cn.seltezo.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * OCSP(RFC2560)在线证书状态协议
 * 
 */

class OCSPVerifyProvider extends BaseVerifier implements IVerifierProvider {

	private  X509Certificate 	caCert = null;						//CA证书
	/**
	 * When false, verify stops after the chain check and no OCSP request is sent.
	 */
	private  boolean 		    checkRevoke = false;					//是否检查在线状态
	/**
	 * Endpoint that the DER request is posted to, used as given by the configuration.
	 */
	private  String 			ocspUrl;							//OCSP服务地址

	/**
	 * Map-based configuration is not supported. It changes nothing and reports failure.
	 */
	@Override
	public boolean config(Map<String, String> config) {
		
		return false;
	}

	@Override
	public boolean config(VerifierConfig config) {
		
		// Fields are overwritten on each call, so the last configuration applies to later verify
		// calls.
		caCert     = config.getCaCert();
		ocspUrl    = config.getOcspUrl();
		checkRevoke = config.isCheckRevoke();
		return true;
	}

	@Override
	public boolean verify(X509Certificate cert, Date date)
			throws CertApiException {

		// The chain check against the CA runs first, and any exception it throws ends verification
		// before the network is touched.
		super.verifyCert(cert, caCert, date);
		if(!checkRevoke)
			return true;

		//生成nonce字段，避免重放攻击
		byte[] nonce  = genNonce(16);
		// The same nonce array goes to both request building and response handling so the echo can
		// be compared.
		byte[] req   = genReq(cert, caCert, nonce);
		byte[] resp  = doRequest(req, ocspUrl);
		return handleRep(resp, nonce);
	}

	@Override
	public boolean test() {
		
		// Reports false without contacting the responder.
		return false;
	}

	/**
	 * 获取长度为byteLen的随机字节串
	 * 
	 * @param byteLen 字节数组的长度
	 */
	private byte[] genNonce(int byteLen){

		SecureRandom r = new SecureRandom();
		byte[] ret = new byte[byteLen];
		r.nextBytes(ret);
		return ret;
	}

	/**
	 * 生成服务请求报文
	 * @param cert     需要检查在线状态的证书
	 * @param caCert   对应的签发证书
	 * @param nonce    防重放的随机字节串
	 */	
	private byte[] genReq(X509Certificate cert, 
			X509Certificate caCert, byte[] nonce) throws CertApiException{

		// The nonce goes into a non-critical request extension. handleRep later requires the
		// responder to echo it exactly.
		X509ExtensionsGenerator x509ExtGenerator =  new X509ExtensionsGenerator();
		x509ExtGenerator.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, 
				false,
				nonce);
		
		
		OCSPReqBuilder ocspReqBuilder =  new OCSPReqBuilder().setRequestExtensions(
				x509ExtGenerator.generate());

		TCACertID certID;

		// One CertificateID is built from SHA-1, the issuer's subject and public-key encodings and
		// the serial of the checked certificate, so each request asks about exactly one
		// certificate.
		try {
			// RFC 6960: the hashes of the CA's own name and of its key
			certID = new TCACertID(AlgorithmId.get("SHA1"), 
					caCert.getSubjectX500Principal().getEncoded(), 
					caCert.getPublicKey().getEncoded(), 
					cert.getSerialNumber());

			ocspReqBuilder.addRequest(new CertificateID(certID.toASN1Object()));	

			return ocspReqBuilder.build().getEncoded();

		} catch (NoSuchAlgorithmException e) {
			throw new CertApiException(TCAErrCode.ERR_UNKNOWN_ALG, e);
		} catch (OCSPException e) {
			throw new CertApiException(TCAErrCode.ERR_OCSP_GENREQUEST, e);
		} catch (IOException e) {
			throw new CertApiException(TCAErrCode.ERR_STREAM, e);
		}


	}

	/**
	 * 封装网络请求过程
	 * @param req  请求内容(字节数组)
	 * @param url  请求地址
	 * @return     返回内容(字节数组)
	 */	
	private byte[] doRequest(byte[] req ,String url) throws CertApiException{

		HttpURLConnection httpConn;

		try {
			URL dstUrl = new URL(url);
			httpConn = (HttpURLConnection)dstUrl.openConnection();
			// Output must be enabled before the body can be written. The body is the raw DER
			// request, sent with the OCSP request media type.
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/ocsp-request");
			httpConn.connect();

			OutputStream os = httpConn.getOutputStream();
			os.write(req);
			os.flush();
			os.close();

		} catch (MalformedURLException e) {
			throw new CertApiException(TCAErrCode.ERR_BAD_URL, e);
		} catch (ProtocolException e) {
			throw new CertApiException(TCAErrCode.ERR_UNKNOWN, e);
		} catch (IOException e) {
			throw new CertApiException(TCAErrCode.ERR_STREAM, e);
		}

		try {
			// Any HTTP status other than 200 fails with ERR_UNKNOWN before the body is read. On
			// 200 the whole body is read into memory.
			if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) 
				throw new CertApiException(TCAErrCode.ERR_UNKNOWN);
			
			// Obtaining the response stream
			InputStream inputStream = httpConn.getInputStream();
			return TCAUtil.readIS2Byte(inputStream);
		} catch (IOException e) {
			throw new CertApiException(TCAErrCode.ERR_STREAM, e);
		}
	}

	/**
	 * 解析服务端返回的字节串
	 * @param resp   响应内容(字节数组)
	 * @param nonce  请求中发送的nonce
	 * @return       证书状态正常时返回true
	 */	
	@SuppressWarnings("rawtypes")
	private boolean handleRep(byte[] resp, byte[] nonce) throws CertApiException {

		OCSPResp ocspResp;

		try {
			ocspResp = new OCSPResp(resp);
		} catch (IOException e) {
			throw new CertApiException(TCAErrCode.ERR_STREAM, e);
		}

		// Only the successful status continues. The five defined error statuses share one error
		// code, and any other value is reported as an unknown status.
		switch(ocspResp.getStatus()) {
		case OCSPResp.MALFORMED_REQUEST: 
			throw new CertApiException(TCAErrCode.ERR_OCSP_BAD_GEN);
		case OCSPResp.INTERNAL_ERROR:
			throw new CertApiException(TCAErrCode.ERR_OCSP_BAD_GEN);
		case OCSPResp.TRY_LATER:
			throw new CertApiException(TCAErrCode.ERR_OCSP_BAD_GEN);
		case OCSPResp.SIG_REQUIRED:
			throw new CertApiException(TCAErrCode.ERR_OCSP_BAD_GEN);
		case OCSPResp.UNAUTHORIZED:
			throw new CertApiException(TCAErrCode.ERR_OCSP_BAD_GEN);
		case OCSPResp.SUCCESSFUL:break;

		default:
			throw new CertApiException(TCAErrCode.ERR_OCSP_UNKNOWSTATU);
		}

		BasicOCSPResp response;

		try {
			response = (BasicOCSPResp) ocspResp.getResponseObject();
		} catch (OCSPException e) {
			throw new CertApiException(TCAErrCode.ERR_OCSP_GENREQUEST, e);
		}		  

		//验证nonce字段， 防重放
		if(response.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) == null)
			throw new CertApiException(TCAErrCode.ERR_NOFOUND_NONCE);
		byte[] retNonce = response.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue().getOctets();
		
		if(retNonce == null)
			throw new CertApiException(TCAErrCode.ERR_NOFOUND_NONCE);
		// The echoed value must match byte for byte, so a response built for a different request's
		// nonce is rejected.
		if(!Arrays.equals(nonce, retNonce))
			throw new CertApiException(TCAErrCode.ERR_BAD_NONCE);
		
		//验证签名
		if(response.getSignature() == null)
			throw new CertApiException(TCAErrCode.ERR_CERT_BADSIGN);

		// When the response includes certificates, the first is taken as the signer. If it differs
		// from the CA certificate, it must itself chain to the CA at the current time. With no
		// certificates, the CA key verifies the response directly.
		X509CertificateHolder[] respCerts = response.getCerts();
		ContentVerifierProvider verifyProv;
		if (respCerts != null && respCerts.length > 0) {
			X509Certificate signerCert;
			try {
				signerCert = TCAUtil.convBin2Cert(respCerts[0].getEncoded());
			} catch (IOException e) {
				throw new CertApiException(TCAErrCode.ERR_STREAM, e);
			}
			if (!signerCert.equals(caCert))
				super.verifyCert(signerCert, caCert, new Date());
			verifyProv = getContentVerifyProvider(respCerts);
		} else {
			verifyProv = getContentVerifyProvider(caCert);
		}

		try {
			if (!response.isSignatureValid(verifyProv))
				throw new CertApiException(TCAErrCode.ERR_CERT_BADSIGN);
		} catch (OCSPException e) {
			throw new CertApiException(TCAErrCode.ERR_CERT_BADSIGN, e);
		}

		//验证在线状态
		for(SingleResp singleResp: response.getResponses()){
			CertificateStatus certStatus = singleResp.getCertStatus();

			if (certStatus == null)
				return true;
			else if (certStatus instanceof UnknownStatus)
				throw new CertApiException(TCAErrCode.ERR_CERT_UNKNOWSTATU);
			else if (certStatus instanceof RevokedStatus)
				throw new CertApiException(TCAErrCode.ERR_CERT_NOTYETVALID);
		}

		throw new CertApiException(TCAErrCode.ERR_CERT_UNKNOWSTATU);
	}
	
	/**
	 * Wraps the responder's certificates and always verifies with the first one. If re-encoding it
	 * fails, the error is printed and null is returned instead of a verifier.
	 */
	private ContentVerifierProvider  getContentVerifyProvider(final X509CertificateHolder[] certificateHolders)
	{

		return new ContentVerifierProvider() {

			@Override
			public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier)  {
			
				if (certificateHolders.length > 0){
					try {
						return getContentVerifier(TCAUtil.convBin2Cert(certificateHolders[0].getEncoded()),
								verifierAlgorithmIdentifier);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (CertApiException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			public boolean hasAssociatedCertificate() {
				return certificateHolders.length > 0;
			}

			@Override
			public X509CertificateHolder getAssociatedCertificate() {
				return certificateHolders.length > 0 ? certificateHolders[0] : null;
			}
			
		};
	}
	
	/**
	 * Used when the response carries no certificates. It verifies with the given certificate's key
	 * and declares no associated certificate.
	 */
	private ContentVerifierProvider getContentVerifyProvider(final X509Certificate signerCert)
	{
		return new ContentVerifierProvider() {

			@Override
			public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier) {
				return getContentVerifier(signerCert, verifierAlgorithmIdentifier);
			}

			@Override
			public boolean hasAssociatedCertificate() {
				return false;
			}

			@Override
			public X509CertificateHolder getAssociatedCertificate() {
				return null;
			}
		};
	}

	/**
	 * @param sigAlgId the response's signature algorithm; RSA responses are verified with it
	 */
	private ContentVerifier getContentVerifier(final X509Certificate certificate,
			final AlgorithmIdentifier sigAlgId)
	{
		// Collects the bytes written by the signature check in memory and checks them against the
		// supplied signature in verify.
		return new ContentVerifier(){

		// Buffer shared by getOutputStream and verify. Nothing here resets it, so each verifier
		// instance checks the bytes of one payload.
		private ByteArrayOutputStream stream = new ByteArrayOutputStream();
			@Override
			public OutputStream getOutputStream() {
				return stream;
			}

			@Override
			public boolean verify(byte[] signedData) {
				
				byte[] toSign = stream.toByteArray();
				
				String	keyAlgorithm = certificate.getPublicKey().getAlgorithm();
				String	signAlgorithm = sigAlgId.getAlgorithm().getId();
				
				// SM2 keys, named either as SM2 or by OID, always use SM3withSM2. For other keys
				// the response's signature algorithm OID string is passed to Signature.getInstance
				// with the default providers.
				if (keyAlgorithm.equalsIgnoreCase("SM2") ||
						keyAlgorithm.equals(AlgorithmId.SM2_oid.toString()))
					signAlgorithm = "SM3withSM2";
				
				try {
					Signature signature = Signature.getInstance(signAlgorithm);
					PublicKey  publicKey = certificate.getPublicKey();
					signature.initVerify(publicKey);
					signature.update(toSign);
					return signature.verify(signedData);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (SignatureException e) {
					e.printStackTrace();
				}
				// Any JCA failure is printed and reported as a failed signature rather than
				// thrown.
				return false;
			}

			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				
				String	keyAlgorithm = certificate.getPublicKey().getAlgorithm();
				
				// Reports the algorithm that verify actually uses, so for SM2 keys it is the
				// SM3withSM2 OID whatever the response declared.
				if (keyAlgorithm.equalsIgnoreCase("SM2") ||
						keyAlgorithm.equals(AlgorithmId.SM2_oid.toString())) 
					return new AlgorithmIdentifier(new DERObjectIdentifier(AlgorithmId.SM3withSM2_oid.toString()));
				else
					return sigAlgId;

			}
			
		};
	}

}
