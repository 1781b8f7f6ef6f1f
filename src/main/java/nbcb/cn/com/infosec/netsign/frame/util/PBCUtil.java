/*
 * Extracts the CN value from a comma-separated DN string.
 */
package nbcb.cn.com.infosec.netsign.frame.util;

public class PBCUtil {

	public static String getBankID(String dn)
	{
		try
		{
			String cn="";
			String[] pieces= dn.split(",");
			for (int i = 0, length = pieces.length; i < length; i++)
			{
				// The last piece containing CN= in any case wins; with none, an empty string is
				// returned.
				if(pieces[i].toUpperCase().indexOf("CN=")>-1)
				{
					cn=pieces[i].substring(pieces[i].indexOf("=")+1);// 取出cn值
				}//end if
			}//end for
			if(cn.indexOf("@")>-1)
			{
				pieces=cn.split("@");
				String tmp=pieces[1];
				// Drops the first character after '@'; e.g. CN=abc@x123 gives 123. Null dn or
				// nothing after '@' ends in the catch.
				return tmp.substring(1);// 取出银行代码
			}
			else
			{
				return cn;
			}
		}
		catch(Exception ex)
		{
			return null;
		}
	}//end method
}
