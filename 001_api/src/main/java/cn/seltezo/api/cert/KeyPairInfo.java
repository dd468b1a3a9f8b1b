/*
 * Keeps one record per key-store certificate in an embedded H2 table and reads records back as
 * KeyPairInfo objects. The static block opens a shared connection pool and creates the table when
 * the class loads, so every static method below works through that pool. addKeyInfoWithKeyStore
 * walks a key store and runs one insert per alias, keyed by a SHA-1 hash of the public key.
 * updateKeyStruts and updateCertificate change rows found by that hash, and findByPublicKeyHash
 * rebuilds an instance through fillMe. Status is stored as an integer, ordinal plus one, and
 * certificates as Base64 of their encoded form.
 */
package cn.seltezo.api.cert;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are created only by fillMe, which sets the fields straight from a row; with no
 * setters, a found record is read-only to callers.
 */
public class KeyPairInfo {
    private static final Logger log = LoggerFactory.getLogger(KeyPairInfo.class);
    /**
     * Shared by every database method; each borrows a connection and closes it to hand it back to
     * the pool.
     */
    private static final JdbcConnectionPool cp;
    private String publicKeyHash;
    private String keyStoreType;
    private String providerName;
    private Status keyStatus;
    private java.security.cert.Certificate certificate;
    private String keyAlgorithm;
    private int keyLength;
    /**
     * Software key store types, JKS and PKCS12, filled in the static block.
     */
    private static final List<String> softKeyStoreAlg;

    static {
        try {
            // Loading the H2 driver class registers it with DriverManager; a failure here is only
            // logged, so class initialisation goes on.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            log.error("Init KeyPairInfo error", e);
        }

        // The pool must exist before initDatabase runs, because that method takes its connection
        // from it.
        cp = JdbcConnectionPool.create("jdbc:h2:topks", "topks", "CHANGE_ME");

        initDatabase();

        softKeyStoreAlg = new ArrayList<>(2);
        softKeyStoreAlg.add("JKS");
        softKeyStoreAlg.add("PKCS12");
    }


    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }



    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public java.security.cert.Certificate getCertificate() {
        return certificate;
    }
    public String getProviderName() {
        return providerName;
    }

    public Status getKeyStatus() {
        return keyStatus;
    }

    /**
     * Creates KEY_PAIR_INFO only when it is absent, so an existing database keeps its rows.
     * KEY_STATUS holds the Status ordinal plus one, and CERTIFICATE holds Base64 text. A failure
     * is only logged.
     */
    private static void initDatabase() {
        try {
            Connection conn = cp.getConnection();
            String sql = "CREATE TABLE IF NOT EXISTS KEY_PAIR_INFO(ID INT PRIMARY KEY, PUBLIC_KEY_HASH VARCHAR, KEY_STORE_TYPE VARCHAR, PROVIDER_NAME VARCHAR, KEY_STATUS INT, CERTIFICATE VARCHAR, KEY_ALGORITHM VARCHAR, KEY_LENGTH INT);";
            // 创建表
            conn.createStatement().execute(sql);
            conn.close();
        } catch (SQLException e) {
            log.error("Init KeyPairInfo error", e);
        }
    }

    public static void addKeyInfoWithKeyStore(KeyStore keyStore) {
        Connection conn = null;
        try {
            conn = cp.getConnection();
            String sql = "INSERT INTO KEY_PAIR_INFO VALUES(?,?,?,?,?,?,?);";
            // All aliases share the store's type and provider name, so both are read once before
            // the loop.
            Enumeration<String> aliases = keyStore.aliases();
            String keyStoreType = keyStore.getType();
            String providerName = keyStore.getProvider().getName();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Every newly added key starts as NO_USE, written as 1 (ordinal 0 plus one).
                Status keyStatus = Status.NO_USE;
                java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
                PublicKey publicKey = certificate.getPublicKey();
                String keyAlgorithm = publicKey.getAlgorithm();
                int keyLength;
                if (publicKey instanceof RSAPublicKey) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                    // For RSA the length is the modulus size in bits, so a 2048-bit modulus gives
                    // 2048.
                    keyLength = rsaPublicKey.getModulus().bitLength();
                } else if (publicKey instanceof ECPublicKey) {
                    ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                    // For EC keys the length comes from the affine X coordinate of the public
                    // point. BigInteger.bitLength drops leading zero bits, so an X whose top bit
                    // is zero yields fewer bits than the curve size.
                    keyLength = ecPublicKey.getW().getAffineX().bitLength();
                } else {
                    // Other key types are still recorded, with length 0 and a warning, rather than
                    // skipped.
                    keyLength = 0;
                    log.warn("unsupported key algorithm " + keyAlgorithm);
                }
                // An SM2 key whose X came out short, for example 255 bits, is raised back to 256,
                // the SM2 curve size.
                if (keyAlgorithm.equals("SM2") && keyLength < 256) {
                    keyLength = 256;
                }
                // The update and find methods later use this hash to locate the row.
                String publicKeyHash = publicKeyHash(publicKey);
                conn.createStatement().execute(sql, new String[]{publicKeyHash, keyStoreType, providerName, String.valueOf(keyStatus.ordinal() + 1), base64(certificate), keyAlgorithm, String.valueOf(keyLength)});

            }

        } catch (SQLException e) {
            // Any error leaves the loop, so aliases after the failing one are not recorded, and
            // this method does not undo statements already run.
            log.error("Init KeyPairInfo error", e);
        } catch (KeyStoreException e) {
            log.error("Init KeyPairInfo error", e);
        } finally {
            // conn is still null here when getConnection itself failed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {

                }
            }
        }
    }

    /**
     * Maps the status name to its stored number: CSR_GEN to 2, IN_USE to 3, and any other text to
     * 1 (NO_USE). This matches ordinal plus one and fillMe's decoding. str must not be null, since
     * str.equals would throw a NullPointerException that is not caught here. Every row with the
     * given hash is updated, and an unmatched hash changes nothing without error.
     */
    public static void updateKeyStruts(String str, String publicKeyHash) {
        Connection conn = null;
        try {
            conn = cp.getConnection();
            String sql = "UPDATE KEY_PAIR_INFO SET KEY_STATUS = ? WHERE PUBLIC_KEY_HASH = ?;";
            int i;
            if (str.equals("CSR_GEN")) {
                i = 2;
            } else if (str.equals("IN_USE")) {
                i = 3;
            } else {
                //NO_USE;
                i = 1;
            }
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setInt(1, i);
            statement.setString(2, publicKeyHash);
            statement.execute();
            conn.close();
        } catch (SQLException e) {
            log.error("update KEYSTATUS error", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {

                }
            }
        }
    }

    /**
     * Replaces the stored certificate text in every row with this hash. A null certificate, or one
     * that fails to encode, is written as SQL NULL because base64 then returns null.
     */
    public static void updateCertificate(java.security.cert.Certificate certificate, String publicKeyHash) {
        Connection conn = null;
        try {
            conn = cp.getConnection();
            String sql = "UPDATE KEY_PAIR_INFO SET CERTIFICATE = ? WHERE PUBLIC_KEY_HASH = ?;";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, base64(certificate));
            statement.setString(2, publicKeyHash);
            statement.execute();
        } catch (SQLException e) {
            log.error("update CERTIFICATE error", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {

                }
            }
        }
    }

    /**
     * Returns the first matching row as an instance, or null when no row matches or a database
     * error occurs.
     */
    public static KeyPairInfo findByPublicKeyHash(String publicKeyHash) {
        Connection conn = null;
        try {
            conn = cp.getConnection();
            String sql = "SELECT * FROM  KEY_PAIR_INFO WHERE PUBLIC_KEY_HASH = ?;";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, publicKeyHash);
            ResultSet resultSet = statement.executeQuery();
            // The return value is evaluated before the finally block runs, so fillMe reads the
            // result set while the connection is still open.
            return fillMe(resultSet);

        } catch (SQLException e) {
            log.error("Init KeyPairInfo error", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {

                }
            }
        }
        return null;
    }


    /**
     * Reverses base64 by decoding the text and parsing it as an X.509 certificate. Null input and
     * a parse failure both give null.
     */
    private static java.security.cert.Certificate certificate(String certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decodeBase64(certificate));
            return certificateFactory.generateCertificate(inputStream);
        } catch (CertificateException e) {
            log.error("recover certificate failed", e);
            return null;
        }
    }

    /**
     * Stored as ordinal plus one, so reordering these constants would change what existing rows
     * mean.
     */
    public enum Status {
        /**
         * 私钥状态
         */
        NO_USE,
        CSR_GEN,
        IN_USE;
    }

    /**
     * Gives the SHA-1 digest of the public key's encoded form as lowercase hex, 40 characters when
     * it succeeds. Null input, or no SHA1 algorithm available, gives null.
     */
    private static String publicKeyHash(PublicKey publicKey) {
        if (publicKey == null) {
            return null;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(publicKey.getEncoded());
            return Hex.encodeHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            log.error("generate public key hash error", e);
        }
        return null;
    }

    /**
     * Gives Base64 of the certificate's encoded bytes, the form kept in the CERTIFICATE column and
     * read back by certificate(String). Null in gives null out, as does an encoding failure.
     */
    static String base64(java.security.cert.Certificate cert) {
        if (cert == null) {
            return null;
        }

        try {
            return Base64.encodeBase64String(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            log.error("Certificate get encoded error", e);
        }
        return null;
    }

    /**
     * Reads at most one row: the cursor advances once, so further matching rows are ignored and an
     * empty result gives null. A KEY_STATUS outside 1 to 3 is logged and leaves keyStatus null.
     */
    private static KeyPairInfo fillMe(ResultSet resultSet) throws SQLException {
        KeyPairInfo keyPairInfo = null;
        if (resultSet.next()) {
            keyPairInfo = new KeyPairInfo();
            keyPairInfo.publicKeyHash = resultSet.getString("PUBLIC_KEY_HASH");
            keyPairInfo.keyStoreType = resultSet.getString("KEY_STORE_TYPE");
            keyPairInfo.providerName = resultSet.getString("PROVIDER_NAME");
            int keyStatus = resultSet.getInt("KEY_STATUS");
            switch (keyStatus) {
                case 1:
                    keyPairInfo.keyStatus = Status.NO_USE;
                    break;
                case 2:
                    keyPairInfo.keyStatus = Status.CSR_GEN;
                    break;
                case 3:
                    keyPairInfo.keyStatus = Status.IN_USE;
                    break;
                default:
                    log.error("unknown key status " + keyStatus);
            }

            // A null or unparsable CERTIFICATE column leaves certificate null.
            keyPairInfo.certificate = certificate(resultSet.getString("CERTIFICATE"));
            keyPairInfo.keyAlgorithm = resultSet.getString("KEY_ALGORITHM");
            keyPairInfo.keyLength = resultSet.getInt("KEY_LENGTH");

        }
        return keyPairInfo;
    }
    static boolean executeSql(String sql, String[] args){
        return false;
    }
    static ResultSet executeQuery(String sql){
        return null;
    }


}
