/*
 * Prints the current time in milliseconds followed by a fixed suffix.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

public class TestSHLC {

    public static void main(String[] args) {
        System.out.println(System.currentTimeMillis() + "123213");
    }

}
