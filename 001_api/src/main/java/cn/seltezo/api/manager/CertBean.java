/*
 * Stores X.509 certificates in a CERT_INFO table and finds them again by serial number, issuer,
 * public-key SHA-1 or key algorithm. Each public method on CertBean makes a new CertDao and
 * delegates to it. The DAO parses DER with a CertificateFactory, derives the indexed fields and
 * writes them through ConnectionDataBase. Lookups rebuild CertBean objects from rows, parsing the
 * stored Base64 certificate again, so CertBean is both the public API and the row holder filled
 * through its setters. The static initializer creates the table when the class loads, before any
 * import or lookup runs.
 */
package cn.seltezo.api.manager;

import cn.seltezo.api.cert.CertApiException;
import cn.seltezo.api.cert.Certificate;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertBean {
    /**
     * Config path given to ConnectionDataBase.getConnection each time a connection is opened; it
     * decides whether the configured database or the H2 fallback is used.
     */
    private static final String path = "";
    private static final Logger log = LoggerFactory.getLogger(CertBean.class);
    private String subject;
    /**
     * Hex text of the serial; the import path stores it upper-cased, so beans read back from the
     * table carry the upper-case form.
     */
    private String serialNumber;
    private String pubKeyAlg;
    private String issuer;
    /**
     * Lowercase hex of the SHA-1 of the encoded public key, 40 characters, matching the
     * pubKey_SHA1 column.
     */
    private String publicKeyHash;
    private X509Certificate cert;
    private Date notAfter;
    private Date notBefore;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPubKeyAlg() {
        return pubKeyAlg;
    }

    public void setPubKeyAlg(String pubKeyAlg) {
        this.pubKeyAlg = pubKeyAlg;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    public void setPublicKeyHash(String publicKeyHash) {
        this.publicKeyHash = publicKeyHash;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    /**
     * Every public method overwrites this with a fresh CertDao; the DAO keeps no per-call state,
     * so the shared static only holds the latest instance.
     */
    private static CertDao dao = null;

    static {
        // Runs once when the class loads; table-creation errors are only logged, so a missing
        // table surfaces later as a failed insert or an empty lookup.
        initDatabase();
    }

    /**
     * 导入证书
     *
     * @param cert
     * @return 是否导入成功
     */
    public boolean importCert(String cert) {
        // Decoding, parsing and hashing exceptions are printed and mapped to false, the same
        // result as a failed insert, so callers cannot tell the causes apart.
        dao = new CertDao();
        try {
            return dao.importCert(cert);
        } catch (CertApiException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 导入证书，根据DER解码导入
     *
     * @param der
     * @return 是否导入成功
     */
    public boolean importCert(byte[] der) {
        dao = new CertDao();
        try {
            return dao.importCert(der);
        } catch (CertApiException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 导入证书对象
     *
     * @param certBean
     * @return 是否导入成功
     */
    public boolean importCert(CertBean certBean) {
        dao = new CertDao();
        try {
            return dao.importCert(certBean);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据序列号查找证书
     *
     * @return
     */
    public CertBean bySerialNumber(String serialNumber) {
        // Returns the first matching row, or null when nothing matches or the query fails.
        dao = new CertDao();
        return dao.bySerialNumber(serialNumber);
    }

    /**
     * 根据签发者查找证书
     *
     * @param issuer
     * @return
     */
    public List<CertBean> byIssuer(String issuer) {
        dao = new CertDao();
        return dao.byIssuer(issuer);
    }

    /**
     * 根据公钥SHA1摘要查找证书
     *
     * @param pubKeySHA1
     * @return
     */
    public CertBean byPubKeySHA1(byte[] pubKeySHA1) {
        // Takes the raw 20-byte digest, not hex; the DAO hex-encodes it to match the stored
        // column.
        dao = new CertDao();
        return dao.byPublicKeySHA1(pubKeySHA1);
    }

    /**
     * 根据公钥算法查找证书
     *
     * @param pubKeyAlg
     * @return
     */
    public List<CertBean> byPubKeyAlg(String pubKeyAlg) {
        dao = new CertDao();
        return dao.byPublicKeyAlg(pubKeyAlg);

    }

    /**
     * Creates CERT_INFO if absent; setCertInfo reads select * results by position, so the column
     * order declared here must stay as it is.
     */
    private static void initDatabase() {
        Connection conn = null;
        try {
            conn = ConnectionDataBase.getConnection(path);
            // Dates are kept as text; the yyyy-MM-dd HH:mm:ss pattern gives 19 characters, within
            // VARCHAR(20).
            String sql = "CREATE TABLE IF NOT EXISTS  CERT_INFO( pubKey_SHA1 VARCHAR(100), serial_Number VARCHAR(100),issuer_value VARCHAR(100) ,not_Before VARCHAR(20) ,not_After VARCHAR(20) , subject_dn VARCHAR(100),pubKey_Alg VARCHAR(100) , cert VARCHAR(2000));";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Init KeyPairInfo error", e);
        } finally {
            ConnectionDataBase.close(conn);
        }
    }

    /**
     * Does the parsing, digesting and SQL; every import ends in insertCert and every lookup in
     * selectCertBy, and each of those opens and closes its own connection.
     */
    static class CertDao {

        /**
         * 将证书导入数据库
         *
         * @param String类型证书
         * @return 是否成功
         * @throws CertificateEncodingException
         * @throws CertApiException
         * @throws NoSuchAlgorithmException
         * @throws UnsupportedEncodingException
         */
        private boolean importCert(final String cert) throws CertApiException, CertificateEncodingException, NoSuchAlgorithmException, UnsupportedEncodingException {
            // Strips the PEM markers and spaces so that mostly Base64 text remains, then decodes
            // it to DER and reuses the byte[] import.
            String temp = cert;
            if (temp.contains("-----BEGIN CERTIFICATE-----")) {
                temp = temp.replaceAll("-----BEGIN CERTIFICATE-----", "");
                temp = temp.replaceAll("-----END CERTIFICATE-----", "");
            }
            if (temp.contains(" ")) {
                temp = temp.replaceAll(" ", "");
            }
            if (temp.contains("\\n")) {
                temp = temp.replaceAll("\\n", "");
            }

            return importCert(Base64.decodeBase64(temp));
        }

        /**
         * 将证书导入数据库
         *
         * @param 证书字节数组
         * @return 是否成功
         * @throws NoSuchAlgorithmException
         * @throws CertApiException
         */
        private boolean importCert(final byte[] der) throws CertApiException, NoSuchAlgorithmException {
            X509Certificate X509cert = init(der);
            Date notAfter = X509cert.getNotAfter();
            Date notBefore = X509cert.getNotBefore();
            // Lowercase hex, e.g. serial 6699 gives "1a2b"; insertCert stores it as "1A2B".
            String serialNumber = X509cert.getSerialNumber().toString(16);
            String subject = X509cert.getSubjectDN().toString();
            String issuer = X509cert.getIssuerDN().toString();
            PublicKey pubKey = X509cert.getPublicKey();
            String pubKeyAlg = pubKey.getAlgorithm();
            // SHA-1 over the key's encoded form gives 20 bytes, hex-encoded lowercase to 40
            // characters; byPublicKeySHA1 encodes its argument the same way, so the lookup
            // matches.
            byte[] pubKeySHA1 = MessageDigest.getInstance("SHA1").digest(pubKey.getEncoded());
            String pubKeySHA1Str = Hex.encodeHexString(pubKeySHA1);
            // Formatting here and parsing in setCertInfo both use the JVM default time zone, so
            // dates round-trip only while that zone stays the same.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Order must match insertCert's INSERT column list: hash, subject, serial, algorithm,
            // issuer, notAfter, notBefore, certificate.
            String[] certInfo = {pubKeySHA1Str, subject, serialNumber, pubKeyAlg, issuer, myFmt.format(notAfter), myFmt.format(notBefore),
                    Base64.encodeBase64String(der)};
            return insertCert(certInfo);
        }

        /**
         * 将证书导入数据库
         *
         * @param 证书对象
         * @return 是否成功
         * @throws CertificateEncodingException
         */
        private boolean importCert(final CertBean cert) throws CertificateEncodingException {
            // Writes the bean's fields as given; nothing is derived from its certificate except
            // the Base64 of its encoding, so the bean's hash and serial must already be consistent
            // with it.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String pubKeySHA1 = cert.getPublicKeyHash();
            String subject = cert.getSubject();
            String serialNumber = cert.getSerialNumber();
            String pubKeyAlg = cert.getPubKeyAlg();
            String issuer = cert.getIssuer();
            String notAfter = myFmt.format(cert.getNotAfter());
            String notBefore = myFmt.format(cert.getNotBefore());
            String certStr = Base64.encodeBase64String(cert.getCert().getEncoded());
            String[] certInfo = {pubKeySHA1, subject, serialNumber, pubKeyAlg, issuer, notAfter, notBefore, certStr};
            return insertCert(certInfo);

        }

        /**
         * 根据序列号查找证书
         *
         * @return
         */
        private CertBean bySerialNumber(String serialNumber) {
            // selectCertBy returns null rather than an empty list, so this check also guards
            // get(0); when several rows match, only the first is returned.
            List<CertBean> list = selectCertBy("serial_Number", serialNumber);
            if (list != null) {
                return list.get(0);
            }
            return null;
        }

        /**
         * 根据签发者查找证书
         *
         * @param issuer
         * @return
         */
        private List<CertBean> byIssuer(String issuer) {
            return selectCertBy("issuer_value", issuer);
        }

        /**
         * 根据公钥SHA1摘要查找证书
         *
         * @param pubKeySHA1
         * @return
         */
        private CertBean byPublicKeySHA1(byte[] pubKeySHA1) {
            String pubKeySHA1Str = Hex.encodeHexString(pubKeySHA1);
            List<CertBean> list = selectCertBy("pubkey_sha1", pubKeySHA1Str);
            if (list != null) {
                return list.get(0);
            }
            return null;

        }

        /**
         * 根据公钥算法查找证书
         *
         * @param pubKeyAlg
         * @return
         */
        private List<CertBean> byPublicKeyAlg(String pubKeyAlg) {
            // selectCertBy upper-cases the algorithm to match the upper-cased stored value, so
            // "rsa" finds rows stored as "RSA".
            return selectCertBy("pubKey_alg", pubKeyAlg);

        }

        // 国密provider
        private static Provider smProvider = null;

        // 日志
        private static final Logger log = LoggerFactory.getLogger(Certificate.class);

        /**
         * <p>
         * 初始化
         * </p>
         *
         * @param cert
         *            证书DER码
         * @throws CertApiException
         */
        private X509Certificate init(final byte[] cert) throws CertApiException {

            X509Certificate x509Certificate = null;

            String errorMsg = "";
            Throwable failure = null;
            try {
                CertificateFactory certFact;

                // While smProvider is null, the default provider's X.509 factory is used;
                // otherwise parsing goes through that provider.
                if (null == smProvider) {
                    // 该方法与provider相关，重构或修改需要对此处进行测试
                    certFact = CertificateFactory.getInstance("X.509");
                } else {
                    certFact = CertificateFactory.getInstance("X.509", smProvider);
                }
                // 使用ByteArrayInputStream将已解码后的字节数组转成流的形式
                ByteArrayInputStream bais = new ByteArrayInputStream(cert);
                x509Certificate = (X509Certificate) certFact.generateCertificate(bais);

            } catch (CertificateException e) {
                errorMsg = "证书构造方法异常";
                failure = e;
                log.error(errorMsg, failure);
            }

            // The CertificateException is logged here and rethrown as CertApiException, so callers
            // get an exception instead of a null certificate.
            if (null != failure) {
                throw new CertApiException(errorMsg, failure);
            }
            return x509Certificate;
        }

        /**
         * 插入数据
         *
         * @param 证书信息数组
         * @return 是否成功
         */
        private boolean insertCert(final String[] certInfo) {
            Connection conn = null;
            try {
                conn = ConnectionDataBase.getConnection(path);
                String sql = "INSERT INTO CERT_INFO(pubKey_SHA1,subject_dn,serial_Number,pubKey_Alg,issuer_value,not_After,not_Before,cert) VALUES(?,?,?,?,?,?,?,?);";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, certInfo[0]);
                ps.setString(2, certInfo[1]);
                // Serial and algorithm are upper-cased on write; selectCertBy upper-cases query
                // values for these two columns to match.
                ps.setString(3, certInfo[2].toUpperCase());
                ps.setString(4, certInfo[3].toUpperCase());
                ps.setString(5, certInfo[4]);
                ps.setString(6, certInfo[5]);
                ps.setString(7, certInfo[6]);
                ps.setString(8, certInfo[7]);
                ps.executeUpdate();
            } catch (SQLException e) {
                // The table has no key or unique constraint, so importing the same certificate
                // twice stores two rows; only an SQL error gives false, and the connection is
                // still closed in finally.
                return false;
            } finally {
                ConnectionDataBase.close(conn);
            }
            return true;
        }

        /**
         * 填充证书信息
         *
         * @param certBean ，证书对象
         * @param rs         ，结果集
         * @throws SQLException
         * @throws ParseException
         * @throws CertApiException
         */
        private void setCertInfo(CertBean certBean, ResultSet rs) throws SQLException, ParseException, CertApiException {
            // Reads by position from select *, relying on CERT_INFO's declared order (hash,
            // serial, issuer, notBefore, notAfter, subject, algorithm, cert), which differs from
            // the INSERT order.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            certBean.setPublicKeyHash(rs.getString(1));
            certBean.setSerialNumber(rs.getString(2));
            certBean.setIssuer(rs.getString(3));
            certBean.setNotBefore(sdf.parse(rs.getString(4)));
            certBean.setNotAfter(sdf.parse(rs.getString(5)));
            certBean.setSubject(rs.getString(6));
            certBean.setPubKeyAlg(rs.getString(7));
            // The certificate is parsed again from its stored Base64, so a corrupt row throws
            // CertApiException and selectCertBy skips it.
            certBean.setCert(init(Base64.decodeBase64(rs.getString(8))));

        }

        /**
         * 按指定列查找证书，无结果时返回null
         *
         * @param column 列名
         * @param str    查询值
         * @return
         */
        private List<CertBean> selectCertBy(String column, String str) {
            Connection conn = null;
            try {
                conn = ConnectionDataBase.getConnection(path);
                CertBean certBean = null;
                ArrayList<CertBean> certList = new ArrayList<CertBean>();
                // Only the value is bound; the column name is concatenated, and the lookup methods
                // pass fixed column names.
                String sql = "select * from cert_info where " + column + " = ?";
                PreparedStatement ps = conn.prepareStatement(sql);
                if (column.equalsIgnoreCase("serial_number") || column.equalsIgnoreCase("pubkey_alg")) {
                    ps.setString(1, str.toUpperCase());

                } else {
                    ps.setString(1, str);
                }
                ResultSet rs = ps.executeQuery();
                // Rows that fail date or certificate parsing are printed and skipped, so the list
                // can be shorter than the number of matching rows.
                while (rs.next()) {
                    certBean = new CertBean();
                    try {
                        setCertInfo(certBean, rs);
                        certList.add(certBean);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (CertApiException e) {
                        e.printStackTrace();
                    }

                }

                // An empty result becomes null, the same as a query failure, so callers check for
                // null and never see an empty list.
                if (certList.size() == 0) {
                    return null;
                } else {
                    return certList;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                ConnectionDataBase.close(conn);
            }
            return null;
        }
    }

}
