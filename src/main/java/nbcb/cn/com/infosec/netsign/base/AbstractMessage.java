/*
 * Serializable base for request and reply messages, holding the processor, type and client id, an
 * integer result with an error text, a size and an address. NetSignAgentUtil.createMessage fills
 * the first three fields, and the result builders read the result. ByteRotator.read records the
 * received frame length through setSize.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.io.Serializable;

public abstract class AbstractMessage implements Serializable {
	private String processor;
	private String type;
	private String clientId;
	private int result;
	private String errMsg;
	private int size;
	private String address;

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
