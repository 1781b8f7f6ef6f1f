// Part of the NetSign server stand-in: the handler of one or more processor names.
package netsignserver;

import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

public interface Processor {
	void process(String name, NSMessage req, NSMessageOpt resp) throws Exception;
}
