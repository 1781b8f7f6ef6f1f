/*
 * Low-level DER helpers for concatenation, for wrapping content in a tag with a definite length,
 * for reading a header back through DERBytes, for comparing distinguished names, and for
 * converting OIDs between dotted text and bare content bytes. oid2ASN1 relies on parseDERHead to
 * strip the tag and length that BouncyCastle's full encoding adds.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import nbcb.cn.com.infosec.netsign.base.util.DERBytes;

public class DERUtil {
	/**
	 * Complete encodings of ASN.1 NULL (tag 05, length 0) and BOOLEAN TRUE (tag 01, length 1,
	 * value FF).
	 */
	public static final byte[] DERNULL = {0x05,0x00};
	public static final byte[] DERTRUE = {0x01,0x01,(byte) 0xFF};

	public static byte[] connect(byte[] a, byte[] b){
		// A null array counts as empty, so connect(null, null) returns a zero-length array.
		if(a==null){a = new byte[0];}
		if(b==null){b = new byte[0];}
		byte[] bs = new byte[a.length + b.length];
		System.arraycopy(a, 0, bs, 0, a.length);
		System.arraycopy(b, 0, bs, a.length, b.length);
		return bs;
	}

	public static byte[] generateDERCode(int tag, byte[] content){
		if(content==null){content = new byte[0];}
		int len = content.length;
		byte[] head;
		// Short form: a content length under 128 fits in the single length byte.
		if(len < 0x80){
			head = new byte[]{(byte) tag, (byte) len};
		}else{
			// Long form uses the fewest length bytes; e.g. len 300 (0x12C) gives n = 2 and the
			// header tag, 0x82, 0x01, 0x2C, with the loop filling from the last byte backward.
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			head = new byte[n + 2];
			head[0] = (byte) tag;
			head[1] = (byte) (0x80 | n);
			for(int i = 0;i < n;i++){
				head[n + 1 - i] = (byte) (len >>> (8 * i));
			}
		}
		return connect(head, content);
	}

	/** 解析offset处的标签和长度，不完整或不合法时返回null */
	public static DERHead parseDERHead(byte[] der, int offset){
		try{
			// The header size is the distance from offset to the content start, and any exception
			// from truncated or malformed input turns into a null result.
			DERBytes b = new DERBytes(der, offset);
			return new DERHead(b.getContentOffset() - offset, b.getContentLength());
		}catch(Exception e){
			return null;
		}
	}

	public static boolean equalsDN(byte[] dn1, byte[] dn2){
		if(dn1==null || dn2==null){return false;}
		// Identical bytes match without parsing; otherwise X500Principal compares the names in
		// canonical form, and bytes it cannot parse compare as unequal.
		if(Arrays.equals(dn1, dn2)){return true;}
		try{
			return new X500Principal(dn1).equals(new X500Principal(dn2));
		}catch(IllegalArgumentException e){
			return false;
		}
	}

	/** OID内容字节(不含标签和长度)转为点分形式 */
	public static String ASN12OID(byte[] content){
		return ASN1ObjectIdentifier.fromContents(content).getId();
	}

	/** 点分形式OID转为内容字节(不含标签和长度) */
	public static byte[] oid2ASN1(String oid){
		byte[] bs;
		try{
			bs = new ASN1ObjectIdentifier(oid).getEncoded();
		}catch(IOException e){
			throw new IllegalArgumentException(e.toString());
		}
		// Example: "1.2.840" encodes as 06 03 2A 86 48, so the header length is 2 and the returned
		// content is 2A 86 48.
		DERHead head = parseDERHead(bs, 0);
		byte[] content = new byte[head.getLengthInt()];
		System.arraycopy(bs, head.getLengthOfHead(), content, 0, content.length);
		return content;
	}
}
