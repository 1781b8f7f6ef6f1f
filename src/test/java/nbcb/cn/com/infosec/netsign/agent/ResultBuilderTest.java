/*
 * Checks how a transfer value is split into parts and how DNs are reordered under the static
 * setOrderDN setting.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResultBuilderTest {

	@Test
	public void transValueAndDN() {
		byte[] v = { 0, 0, 0, 2, 'a', 'b', 0, 0, 0, 0, 0, 0, 0, 5, 'c' };
		byte[][] parts = NetSignAgentUtil.splitTextFromTransValue(v);
		assertEquals(2, parts.length);
		assertEquals("ab", new String(parts[0]));
		assertEquals(0, parts[1].length);
		assertNull(NetSignAgentUtil.splitTextFromTransValue(null));

		String dn = "CN=User, O=Bank, C=CN";
		assertEquals(dn, NetSignAgentUtil.getDN(dn));
		// Order 1 puts C first and order 2 puts CN first, whatever order the input has, and both
		// drop the spaces after commas; order 0 returns the DN unchanged.
		NetSignAgentRes.setOrderDN(1);
		assertEquals("C=CN,O=Bank,CN=User", NetSignAgentUtil.getDN(dn));
		assertEquals("C=CN,O=Bank,CN=User", NetSignAgentUtil.getDN("C=CN,O=Bank,CN=User"));
		NetSignAgentRes.setOrderDN(2);
		assertEquals("CN=User,O=Bank,C=CN", NetSignAgentUtil.getDN("C=CN,O=Bank,CN=User"));
		assertEquals("CN=User,O=Bank,C=CN", NetSignAgentUtil.getDN(dn));
		// Resets the static setting so later tests in this JVM see the default.
		NetSignAgentRes.setOrderDN(0);
	}
}
