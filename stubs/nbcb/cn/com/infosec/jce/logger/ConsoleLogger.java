/* Stand-in for the Infosec JCE logger: hands on to the project's own ConsoleLogger. */
package nbcb.cn.com.infosec.jce.logger;

public class ConsoleLogger {

	public static void logException(Throwable e, String msg) {
		nbcb.cn.com.infosec.netsign.logger.ConsoleLogger.logException(e, msg);
	}
}
