/*
 * Part of the stand-in for the maker's TopSM provider: its "JKS" key store. A file in JKS form is
 * kept by the JDK's own JKS store (provider SUN); a file in PKCS#12 form, and a new store, by Bouncy
 * Castle's PKCS#12 store, which keeps SM2 keys.
 */
package cn.seltezo.security.sm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/** The key store that the loaded file's form calls for; every call is handed to it. */
public final class JksKeyStore extends KeyStoreSpi {
    private static final int JKS_MAGIC = 0xFEEDFEED;

    private KeyStore store;

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        InputStream in = stream == null ? null : new BufferedInputStream(stream);
        boolean jks = false;
        if (in != null) {
            in.mark(4);
            jks = new DataInputStream(in).readInt() == JKS_MAGIC;
            in.reset();
        }
        try {
            store = jks ? KeyStore.getInstance("JKS", Security.getProvider("SUN"))
                    : new KeyStore(new PKCS12KeyStoreSpi.BCPKCS12KeyStore(), TopSMProvider.INSTANCE, "JKS") { };
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
        store.load(in, password);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store.store(stream, password);
        } catch (KeyStoreException e) {
            throw notLoaded(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw notLoaded(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        store.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(() -> store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(() -> store.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    private interface StoreCall<T> {
        T run() throws KeyStoreException;
    }

    private static <T> T call(StoreCall<T> storeCall) {
        try {
            return storeCall.run();
        } catch (KeyStoreException e) {
            throw notLoaded(e);
        }
    }

    /**
     * KeyStore throws KeyStoreException only before load. It refuses every call before load
     * itself, and this store is loaded whenever KeyStore hands a call on, so this can't arise.
     */
    private static IllegalStateException notLoaded(KeyStoreException e) {
        return new IllegalStateException(e);
    }
}
