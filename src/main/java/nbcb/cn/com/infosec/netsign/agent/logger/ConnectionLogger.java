/*
 * Joins the parts of a message and prints them to standard output. A part equal to $TNAME becomes
 * the current thread's name, and a part equal to $SERVICE becomes the service's string form.
 */
package nbcb.cn.com.infosec.netsign.agent.logger;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;
import nbcb.cn.com.infosec.netsign.agent.service.NSService;

public class ConnectionLogger
{
	public static final String PROPERTY_TNAME = "$TNAME";
	public static final String PROPERTY_SERVICE = "$SERVICE";
	public static void log(String[] msgs, NSService service)
	{
		// Prints only when connection logging is turned on in NetSignAgentRes; logForce prints
		// either way.
		if (NetSignAgentRes.isLogConnection())
		{
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < msgs.length; i++)
			{
				// A marker must fill a whole array element; {"conn ", "$TNAME", " to ",
				// "$SERVICE"} run on thread main prints "conn main to " followed by the service.
				if (PROPERTY_TNAME.equals(msgs[i]))
				{
					buf.append(Thread.currentThread().getName());
				}
				else if (PROPERTY_SERVICE.equals(msgs[i]))
				{
					buf.append(service);
				}
				else
				{
					buf.append(msgs[i]);
				}
			}
			System.out.println(buf.toString());
		}
	}

	public static void logForce(String[] msgs, NSService service)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < msgs.length; i++)
		{
			if (PROPERTY_TNAME.equals(msgs[i]))
			{
				buf.append(Thread.currentThread().getName());
			}
			else if (PROPERTY_SERVICE.equals(msgs[i]))
			{
				buf.append(service);
			}
			else
			{
				buf.append(msgs[i]);
			}
		}
		System.out.println(buf.toString());
	}
}
