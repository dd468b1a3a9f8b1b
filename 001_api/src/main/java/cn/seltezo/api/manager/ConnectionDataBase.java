/*
 * Opens JDBC connections: each call reloads settings from the given path and connects with the
 * configured driver, URL and credentials, and any failure there falls back to a pooled embedded H2
 * database. getConnection is synchronized, so config reloads and the one-time pool creation do not
 * overlap, and close accepts its possibly null result.
 */
package cn.seltezo.api.manager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取数据库连接的类
 */
public class ConnectionDataBase {

    // 配置文件
    private static LoadConfig config;
    // 连接池管理
    private static JdbcConnectionPool cp;

    private static final Logger log = LoggerFactory.getLogger(KeyBean.class);



    /**
     * 加载配置文件
     *
     * @param path
     * @throws IOException
     */
    public static void init(String path) throws IOException {
        config = new LoadConfig(path);
    }

    /**
     * 获取数据库连接，配置不可用时退回到内置H2数据库
     * <p/>
     *
     * @param path
     * @return conn
     */
    public static synchronized Connection getConnection(String path) {
        Connection conn = null;
        try {
            // The config is read again on every call, so an unreadable file or a bad driver class
            // also ends in the fallback below.
            init(path);
            Class.forName(config.getDriverClass());
            conn = DriverManager.getConnection(config.getURL(), config.getUserName(), config.getPassWord());

        } catch (Exception e) {

            try {
                Class.forName("org.h2.Driver");

            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            // The pool is created on the first fallback and kept in the static field; the H2
            // database lives in the working directory.
            if (cp == null) {
                cp = JdbcConnectionPool.create("jdbc:h2:topks",
                        "topks", "DB_PASSWORD_PLACEHOLDER");
            }
            try {
                // If the pool also fails, the method returns null.
                conn = cp.getConnection();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        return conn;
    }

    /**
     * 关闭getConnection取得的连接(可为null)
     */
    static void close(Connection conn) {
        // Null is accepted because getConnection may return it.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
