/*
 * Checked exception with an optional message and no fields of its own.
 */
package nbcb.cn.com.infosec.netsign.exceptions;

public class DERDecodeException extends java.lang.Exception {
	public DERDecodeException()
	{
		super();
	}
	public DERDecodeException(String s)
	{
		super(s);
	}
}
