package cn.seltezo.api.cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * KeyStore 储存器管理器
 * 用于管理密钥储存器
 */
class KeyStoreMgr {
    private static final KeyStoreMgr keyStoreMgrInstance = new KeyStoreMgr();
    private List<KeyStoreConfig> configList = new ArrayList<>();
    private Map<String, IKeyStoreProvider> providerMap = new HashMap<>();

    public static synchronized KeyStoreMgr getInstance() {
        return keyStoreMgrInstance;
    }

    private KeyStoreMgr() {

    }

    /**
     * 初始化密钥储存配置
     * @param configList 储存器配置信息列表
     * @throws CertApiException
     */
    void init(List<KeyStoreConfig> configList) throws CertApiException {
        if (configList == null) {
            return;
        }
        if (configList.isEmpty()) {
            this.configList.clear();
            providerMap.clear();
            return;
        }
        // Providers are built into a temporary map first, so a failure in any constructor leaves
        // the old map in place.
        Map<String, IKeyStoreProvider> tmpProviderMap = new HashMap<>();
        for (KeyStoreConfig config : configList) {
            // Duplicate names overwrite earlier entries here; ConfigMgr already rejects them.
            tmpProviderMap.put(config.getName(), new KeyStoreProvider(config));
        }
        providerMap = tmpProviderMap;
        this.configList = configList;
    }

    /**
     * 获取密钥储存器名称列表
     * @return 密钥储存器名称列表
     */
    public String[] listStoreNames() {
        // HashMap order, so the order of stores searched below is not fixed.
        Set<String> nameSet = providerMap.keySet();
        return nameSet.toArray(new String[nameSet.size()]);
    }

    /**
     * 获取密钥储存器中包含的证书列表
     * @param name 密钥储存器名称
     * @return 密钥储存器指定名称的证书列表
     * @throws CertApiException
     */
    public java.security.cert.Certificate[] listCert(String name) throws CertApiException {
        IKeyStoreProvider provider = getProvider(name);
        return provider.listCerts();
    }

    /**
     * 生成CSR字串数据
     * @param name 密钥储存器名称
     * @param subject 主题字符串
     * @param alg 密钥算法
     * @param bitLen 密钥位长
     * @param sigAlg 签名算法
     * @return 经Base64编码后的CSR字串
     * @throws CertApiException
     */
    public String genCSR(String name, String subject, String alg, int bitLen, String sigAlg) throws CertApiException {
        IKeyStoreProvider provider = getProvider(name);
        return provider.genCSR(subject, alg, bitLen, sigAlg);
    }

    /**
     * 生成CSR字串数据
     * @param name 密钥储存器名称
     * @param cert 包含的密钥信息的证书
     * @return 经Base64编码后的CSR字串
     * @throws CertApiException
     */
    public String genCSR(String name, java.security.cert.Certificate cert) throws CertApiException {
        IKeyStoreProvider provider = getProvider(name);
        return provider.genCSR(cert);
    }

    /**
     * 将证书导入储存器中
     * @param cert 待导入的证书
     * @param overwrite 是否总是导入
     * @return 导入成功时返回true， 否则返回false
     * @throws CertApiException
     */
    public boolean importCert(java.security.cert.Certificate cert, boolean overwrite) throws CertApiException {
        // The target store is the first one already holding a private key for the certificate's
        // public key.
        IKeyStoreProvider provider = getProvider(cert.getPublicKey());
        return provider.importCert(cert, overwrite);
    }

    /**
     * 将密钥与证书导入至储存器中
     * @param name 导入至的密钥储存器名称
     * @param cert 待导入的证书
     * @param keyPair 待导入的密钥
     * @return 导入成功时返回true， 否则返回false
     * @throws CertApiException
     */
    public boolean importCertAndKey(String name, java.security.cert.Certificate cert, KeyPair keyPair) throws CertApiException {
        IKeyStoreProvider provider = getProvider(name);
        return provider.importCertAndKey(cert, keyPair);
    }

    /**
     * 通过证书获取私钥
     * @param name 密钥储存器名称
     * @param cert 证书
     * @return 该证书对应的私钥，未找到时抛出异常
     * @throws CertApiException
     */
    public PrivateKey getPriKeyByCert(String name, java.security.cert.Certificate cert) throws CertApiException {
        IKeyStoreProvider provider = getProvider(name);
        PrivateKey privateKey = provider.getPriKeyByCert(cert);
        if (privateKey == null) {
            throw new CertApiException(TCAErrCode.ERR_NOFOUND_PRIKEY);
        }
        return privateKey;
    }

    /**
     * 从所有密钥存储器中通过证书获得私钥
     * @param cert 证书
     * @return 该证书对应的私钥，未找到时抛出异常
     * @throws CertApiException
     */
    public PrivateKey getPriKeyByCert(java.security.cert.Certificate cert) throws CertApiException {
        // Returns the key from the first store that has one; with several matches the winner
        // depends on map order.
        String[] names = listStoreNames();
        for (String name : names) {
            PrivateKey priKey = getProvider(name).getPriKeyByCert(cert);
            if(priKey!=null){
                return priKey;
            }
        }
        throw new CertApiException(TCAErrCode.ERR_NOFOUND_PRIKEY);
    }

    /**
     * 通过证书获得储存器名称
     * @param cert 证书
     * @return 该证书对应密钥所在的储存器名称，未找到时返回null
     * @throws CertApiException
     */
    public String  findNameByCert(java.security.cert.Certificate cert) throws CertApiException {
        String[] names = listStoreNames();
        for (String name : names) {
            // Only the private key decides a match; a store holding just the certificate is not
            // found.
            if (getProvider(name).getPriKeyByCert(cert) != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * 通过储存器名称获取IKeyStoreProvider接口对象
     * @param name 密钥储存器名称
     * @return IKeyStoreProvider接口对象
     * @throws CertApiException
     */
    private IKeyStoreProvider getProvider(String name) throws CertApiException {
        IKeyStoreProvider provider = providerMap.get(name);
        if (provider == null) {
            throw new CertApiException(TCAErrCode.ERR_NOTFIND_PROVIDER);
        }
        return provider;
    }

    /**
     * 通过已加载的证书公钥获取IKeyStoreProvider接口对象
     * @param publicKey 证书公钥
     * @return IKeyStoreProvider接口对象
     * @throws CertApiException
     */
    private IKeyStoreProvider getProvider(PublicKey publicKey) throws CertApiException {
        // Throws ERR_NOTFIND_PROVIDER when no store has a private key for this public key,
        // including when no stores are loaded.
        Set<String> names = providerMap.keySet();
        for (String name : names) {
            IKeyStoreProvider provider = providerMap.get(name);
            if (provider.getPriKeyByPubKey(publicKey) != null) {
                return provider;
            }
        }
        throw new CertApiException(TCAErrCode.ERR_NOTFIND_PROVIDER);
    }
}
