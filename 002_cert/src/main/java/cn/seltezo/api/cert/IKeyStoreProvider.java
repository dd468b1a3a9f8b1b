/*
 * Contract for one key store used by KeyStoreMgr: listing certificates, building CSRs, importing
 * certificates and keys, and looking up private keys.
 */
package cn.seltezo.api.cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

interface IKeyStoreProvider {
    String getName();

    java.security.cert.Certificate []listCerts() throws CertApiException;

    String genCSR(String subject, String alg, int bitLen, String digest) throws CertApiException;

    String genCSR(java.security.cert.Certificate cert) throws CertApiException;

    boolean importCert(java.security.cert.Certificate cert, boolean replace) throws CertApiException;

    boolean importCertAndKey(java.security.cert.Certificate cert, KeyPair keyPair) throws CertApiException;

    /**
     * KeyStoreMgr reads a null result as meaning this store lacks the key, and moves on to the
     * next store.
     */
    PrivateKey getPriKeyByCert(java.security.cert.Certificate cert) throws CertApiException;

    PrivateKey getPriKeyByPubKey(PublicKey publicKey) throws CertApiException;
}
