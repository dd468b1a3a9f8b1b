/*
 * Holds one keyStore entry parsed by ConfigMgr: its name, type, provider, path (kept as uri) and
 * password.
 */
package cn.seltezo.api.cert;

class KeyStoreConfig {
	private String name;
	private String type;
	private String provider;
	private String uri;
	private char[] pwd;

	public KeyStoreConfig(String name, String type, String provider, String uri, String pwd) {
		this.name = name;
		this.type = type;
		this.provider = provider;
		this.uri = uri;
		// A null pwd throws NullPointerException here. getPwd returns this same array, so a
		// caller's changes to it are seen by every later reader.
		this.pwd = pwd.toCharArray();
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getProvider() {
		return provider;
	}

	public String getUri() {
		return uri;
	}

	public char[] getPwd() {
		return pwd;
	}
}
