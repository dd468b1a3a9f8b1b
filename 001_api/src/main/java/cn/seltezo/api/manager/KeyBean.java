/*
 * Stores key pairs in a KEY_INFO database table and reads them back by the digest of the public
 * key. A static initializer creates the table when the class loads, so later calls take it as
 * given. importKeyPair passes the keys to the nested KeyDao. KeyDao Base64-encodes the public key
 * and hex-encodes its SHA-1 digest as the lookup column. It then draws a fresh AES key, wraps that
 * key with PBEUtil under the password, and encrypts the private key with the AES key before
 * inserting one row. byPubKeySHA1 hex-encodes the digest it is given the same way and fills a new
 * KeyBean from the matching row.
 */
package cn.seltezo.api.manager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥对数据库管理类
 */
public class KeyBean {
    private static final String path = "";
    private static final Logger log = LoggerFactory.getLogger(KeyBean.class);
    private String pubKey; // 公钥
    /**
     * When filled by a lookup, this holds the Base64 of the AES-encrypted private key, not its
     * plain encoding.
     */
    private String priKey; // 私钥
    /**
     * Base64 of the AES key after PBE encryption under the password; it is exposed as
     * getEncSecKey/setEncSecKey.
     */
    private String secKey; // 加密后的对称密钥
    /**
     * Lowercase hex of the SHA-1 digest: 20 bytes become 40 characters.
     */
    private String pubKeySHA1; // 公钥sha1值
    /**
     * Neither the insert nor the lookup touches deviceID or alias, so a looked-up bean keeps 0 and
     * null here.
     */
    private int deviceID;
    private String alias;

    public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}
	public String getPubKeySHA1() {
        return pubKeySHA1;
    }

    public void setPubKeySHA1(String pubKeySHA1) {
        this.pubKeySHA1 = pubKeySHA1;
    }

    public String getEncSecKey() {
        return secKey;
    }

    public void setEncSecKey(String encSecKey) {
        this.secKey = encSecKey;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPriKey() {
        return priKey;
    }

    public void setPriKey(String priKey) {
        this.priKey = priKey;
    }

    /**
     * KeyDao has no fields, and each public method replaces this with a new instance before use.
     */
    private static KeyDao keyDao = null;

    static {
        // Runs once, when the class loads and before any instance method. A failure here is only
        // logged, so later inserts fail and return false.
        initDatabase();
    }

    private static void initDatabase() {
        Connection conn = null;
        try {
            conn = ConnectionDataBase.getConnection(path);
            // 建key_info表
            String sql = "CREATE TABLE IF NOT EXISTS  KEY_INFO"
                    + "( pubKey_SHA1 VARCHAR(100), pub_key VARCHAR(1000),"
                    + "pri_key VARCHAR(1000) ,enc_seckey VARCHAR(1000) ,"
                    + "device_id int, alias VARCHAR(100));";

            PreparedStatement ps = conn.prepareStatement(sql);
            // IF NOT EXISTS lets this run on every load without error; an existing table is left
            // as it is.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Init KeyPairInfo error", e);
        } finally {
            ConnectionDataBase.close(conn);
        }
    }

    public void show() {
        System.out.println("1111");
    }

    /**
     * 导入密钥对
     *
     * @param pubKey 公钥
     * @param priKey 私钥
     * @param SecKey 口令,用于加密保护私钥的对称密钥
     */
    public boolean importKeyPair(PublicKey pubKey, PrivateKey priKey, String SecKey) {
        // Each checked crypto exception is printed and ends in false. SQL failures also come back
        // as false from KeyDao, so callers can't tell the two causes apart.
        keyDao = new KeyDao();
        try {
            return keyDao.importKeyPair(pubKey, priKey, SecKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes the raw digest bytes, not hex. It returns null both when no row matches and when the
     * query fails.
     */
    public KeyBean byPubKeySHA1(byte[] pubKeySHA1) {
        keyDao = new KeyDao();
        return keyDao.byPubKeySHA1(pubKeySHA1);
    }

    static class KeyDao {
        /**
         * @param SecKey 用于加密密钥对
         */
        private boolean importKeyPair(PublicKey pubKey, PrivateKey priKey, String SecKey)
                throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, IllegalBlockSizeException,
                BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
            // 公钥base64,sha1,此时未加密
            String pubKeyStr = Base64.encodeBase64String(pubKey.getEncoded());
            // Hashes the same encoded bytes that are stored in Base64, so a caller who digests
            // pubKey.getEncoded() will find this row.
            byte[] pubKeySHA1 = MessageDigest.getInstance("SHA1").digest(pubKey.getEncoded());
            String pubKeySHA1Str = Hex.encodeHexString(pubKeySHA1);
            // 加密密钥base64, 此时密钥已加密
            SecretKey key = generateKey();
            // Recovering the private key from a row needs the password: PBE decryption first
            // recovers the AES key, and that key then decrypts pri_key.
            byte[] encKey = PBEUtil.PBEEncrypt(SecKey.toCharArray(), key.getEncoded()); //PBE加密
            String encKeyStr = Base64.encodeBase64String(encKey);
            // 加密后私钥base64, 此时私钥已加密
            byte[] priKeyByte = priKey.getEncoded();
            // This uses the same "AES" transformation string as decrypt, so the provider defaults
            // for mode and padding match on both sides.
            byte[] encPriKey = encrypt(key, priKeyByte); // 再用AES加密
            String encPriKeyStr = Base64.encodeBase64String(encPriKey);

            // 数据库
            Connection conn = null;
            try {
                conn = ConnectionDataBase.getConnection(path);
                // Only four columns are written, so device_id and alias stay NULL in the row.
                String sql = "INSERT INTO KEY_INFO(pubKey_SHA1,pub_key,pri_key,enc_seckey) VALUES(?,?,?,?);";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, pubKeySHA1Str);
                ps.setString(2, pubKeyStr);
                ps.setString(3, encPriKeyStr);
                ps.setString(4, encKeyStr);
                ps.executeUpdate();
            } catch (SQLException e) {
                // The finally block still runs before this false is returned.
                return false;
            } finally {
                try {
                    // A failure while closing is printed and does not change the true or false
                    // result.
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        // 通过SHA1查询KeyBean
        private KeyBean byPubKeySHA1(byte[] pubKeySHA1) {
            String pubKeySHA1Str = Hex.encodeHexString(pubKeySHA1);
            Connection conn = null;
            try {
                conn = ConnectionDataBase.getConnection(path);
                KeyBean keyBean = null;
                // select * relies on the column order of the CREATE TABLE: positions 1 to 4 are
                // the digest, public key, encrypted private key and encrypted AES key.
                String sql = "select * from key_info where pubKey_SHA1 = ?";
                PreparedStatement ps = conn.prepareStatement(sql);
                // The digest must be hex-encoded the same way as on insert: bytes 0x0a, 0xff
                // become "0aff".
                ps.setString(1, pubKeySHA1Str);
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is read. The table has no unique constraint on the
                // digest, so any later duplicates are ignored.
                if (rs.next()) {
                    keyBean = new KeyBean();
                    keyBean.setPubKeySHA1(rs.getString(1));
                    keyBean.setPubKey(rs.getString(2));
                    keyBean.setPriKey(rs.getString(3));
                    keyBean.setEncSecKey(rs.getString(4));
                }
                return keyBean;
            } catch (SQLException e) {
                return null;
            } finally {
                ConnectionDataBase.close(conn);
            }
        }

        /**
         * 生成密钥
         */
        private SecretKey generateKey() throws NoSuchAlgorithmException {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            SecureRandom random = new SecureRandom();
            // Only the random source is given, so the key size is the provider default for AES.
            generator.init(random);
            return generator.generateKey();
        }

        private byte[] encrypt(SecretKey key, byte[] bytes)
                throws NoSuchPaddingException, NoSuchAlgorithmException,
                InvalidKeyException, BadPaddingException,
                IllegalBlockSizeException {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(bytes);
        }

        /**
         * This is the inverse of encrypt when given the same key and the same transformation
         * string.
         */
        private byte[] decrypt(SecretKey key, byte[] bytes)
                throws NoSuchPaddingException, NoSuchAlgorithmException,
                InvalidKeyException, BadPaddingException,
                IllegalBlockSizeException {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(bytes);
        }
    }
}
