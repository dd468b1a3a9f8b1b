/*
 * Opens a path as a FileInputStream, printing the error and returning null if the file is missing.
 * The caller owns and must close the stream.
 */
package cn.seltezo.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 本工具类为文件读取函数类
 */
public class FileUtil {

    public static InputStream readFile(String path) {
        File pf = new File(path);
        InputStream is = null;
        try {
            is = new FileInputStream(pf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }
    
}
