/*
 * Wraps a data source for signing as either a file, opened lazily, or an existing InputStream,
 * together with a file name. A file-based instance uses the file's own name. A stream-based
 * instance gets a generated name of the form yyyyMMddHHmmss, then "_", then the decimal absolute
 * value of a random 64-bit number. Both factories share one static Date and one static formatter.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**
 * <p>
 * 文件摘要 : NetSign自定义输入流
 *
 * </p>
 */
public class NetSignInputStream {
    /**
     * 输入流
     */
    private InputStream in = null;

    /**
     * 文件名称
     */
    private String fileName = null;

    /**
     * 文件对象
     */
    private File file = null;

    private static Date now = new Date();

    private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    private NetSignInputStream(){}

    /**
     * 产生NetSignInputStream对象
     * @param file File
     * @return NetSignInputStream
     */
    public static NetSignInputStream createNetSignInputStream(File file){
         NetSignInputStream nsin = new NetSignInputStream();
         nsin.file = file;
         nsin.fileName = file.getName();
         return nsin;
    }

    /**
     * 产生NetSignInputStream对象
     * @param in InputStream
     * @return NetSignInputStream
     */
    public static NetSignInputStream createNetSignInputStream(InputStream in){
        NetSignInputStream nsin = new NetSignInputStream();
        nsin.in = in;

        long start = System.currentTimeMillis();
        now.setTime(start);
        SecureRandom random = new SecureRandom();
        // The eight random bytes are read by BigInteger as a signed two's-complement value, and
        // abs makes the suffix a non-negative decimal number.
        byte[] bs = new byte[8];
        random.nextBytes(bs); //定义个随机数

        nsin.fileName = new StringBuffer(String.valueOf(format.format(now))).append("_").append(new BigInteger(bs).abs().toString(10)).toString();
        return nsin;
    }

    public InputStream getInputStream(){
        // A stream-based instance returns its stream as given. A file-based one opens the file on
        // first call and reuses it; if opening fails, the exception is logged, null is returned,
        // and the next call tries again.
        if(in == null && file != null){
            try {
                in = new FileInputStream(file);
            } catch (Exception e) {
            	ConsoleLogger.logException(e);
            }
        }
        return in;
    }

    public String getFileName(){
        return fileName;
    }

}
