/*
 * Declares main and test1 with empty bodies, so running this class does nothing.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

public class TestChinaPortXML {
	
	public static void main(String[] args) throws Exception {
	}
	private static void test1(){
	}
}
