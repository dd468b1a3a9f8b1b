/*
 * Loads the properties file once in the constructor and returns each of the four keys through its
 * getter; a key missing from the file gives null.
 */
package cn.seltezo.api.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 数据库连接配置, 读自properties文件: driverClass, url, userName, passWord
 */
public class LoadConfig {
    private final Properties props = new Properties();

    /**
     * @param path 配置文件路径
     * @throws IOException 文件不存在或无法读取
     */
    public LoadConfig(String path) throws IOException {
        // The stream closes even if load throws, and an IOException leaves the constructor, so no
        // instance is built without its file.
        try (InputStream is = new FileInputStream(path)) {
            props.load(is);
        }
    }

    public String getDriverClass() {
        return props.getProperty("driverClass");
    }

    public String getURL() {
        return props.getProperty("url");
    }

    public String getUserName() {
        return props.getProperty("userName");
    }

    public String getPassWord() {
        return props.getProperty("passWord");
    }
}
