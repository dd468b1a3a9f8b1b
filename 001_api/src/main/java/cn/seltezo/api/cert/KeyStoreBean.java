/*
 * Holds one key-store connection entry from configuration: name, provider, password, type, URL and
 * the enableStore flag, all kept as text.
 */
package cn.seltezo.api.cert;

public class KeyStoreBean {
    private String name;
    private String provider;
    private String password;
    private String type;
    private String url;
    private String enableStore;

    /**
     * Package-private, so beans are built only inside this package, as KeyStoreConfig does for
     * each JSON object. Values are stored as given, without checks.
     */
    KeyStoreBean(String name, String provider, String password, String type, String url, String enableStore) {
        this.name = name;
        this.provider = provider;
        this.password = password;
        this.type = type;
        this.url = url;
        this.enableStore = enableStore;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getEnableStore() {
        return enableStore;
    }
}
