/*
 * Static console logging: exceptions go as stack traces to standard error, while strings and hex
 * dumps go to standard output. saveBinary writes raw bytes to a file only while the shared isDebug
 * flag is true.
 */
package nbcb.cn.com.infosec.netsign.logger;

import java.io.FileOutputStream;
import java.io.IOException;

import nbcb.cn.com.infosec.netsign.base.util.Utils;

public class ConsoleLogger
{
	public static boolean isDebug = false;

	public static void logException(Throwable e) {
		e.printStackTrace();
	}

	public static void logException(Throwable e, String msg) {
		System.err.println(msg);
		e.printStackTrace();
	}

	public static void logString(String msg) {
		System.out.println(msg);
	}

	public static void logBinary(String name, byte[] data) {
		System.out.println(name + ": " + (data == null ? "null" : Utils.toHexString(data)));
	}

	public static void saveBinary(String path, byte[] data) {
		// With debugging off nothing is written and no file is created.
		if (!isDebug)
			return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			// A failed open or write is logged here rather than rethrown, so callers do not see
			// the IOException.
			logException(e);
		}
	}
}
