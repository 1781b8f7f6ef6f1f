/*
 * Checked exception carrying a numeric error code; when built from the code alone, its message
 * comes from ErrorInfoRes.getErrorInfo.
 */
package nbcb.cn.com.infosec.netsign.exceptions;

import nbcb.cn.com.infosec.netsign.base.ErrorInfoRes;

public class TsaTokenException extends java.lang.Exception
{
    private int errno;
    private String errorMessage;
    
	public TsaTokenException()
	{
		super();
	}
	
	public TsaTokenException(String s)
	{
		super(s);
	}
	
    public TsaTokenException(int errNo)
    {
        super(ErrorInfoRes.getErrorInfo(errNo));
        this.errno = errNo;
    }
    
    public TsaTokenException(int errNo, String s)
    {
        super(s);
        this.errno=errNo;
    }
    
	/**
	 * Returns 0 when the exception was built without a code.
	 */
	public int getErrorNo()
	{
		return this.errno;
	}
}
