/*
 * Defines the negative integer codes that NetSignAgentException carries to say what failed, with
 * each value distinct. General connection and message failures use short codes from -1000. Socket
 * failures use eight-digit codes whose middle digits separate send (-10061xxx), receive
 * (-10062xxx) and connect (-10063xxx). The remaining codes cover encoding, compression,
 * encryption, input, PDF, HTML, jar signing and JSON parsing errors.
 */
package nbcb.cn.com.infosec.netsign.agent.resource;

public class AgentErrorRes {

	// 网络连接部分错误	
	public static final int INVALID_SERVER_IP = -1000;
	/**
	 * ThinCommunitor.openConnection raises this for connect failures other than bind, refused,
	 * timeout and unknown host.
	 */
	public static final int NEW_CONNECTION_ERROR = -1001;
	public static final int GET_CONNECTION_ERROR = -1002;
	/**
	 * Used for send failures whose socket message matches no known phrase, and for send errors
	 * that are not socket errors.
	 */
	public static final int SEND_MSG_ERROR = -1003;
	public static final int RECV_MSG_ERROR = -1004;
	/**
	 * Raised when the reply's class cannot be found, and the service is not marked down for it.
	 */
	public static final int INVALID_MSG_CLASS = -1005;
	/**
	 * Raised by createThinCommunitor when the selector offers no service at all.
	 */
	public static final int ALL_SERVICE_INAVAILABLE = -1006;
	
	// 网络异常 
	public static final int SEND_MSG_SOCKETCLOSED=-10061001;
	public static final int SEND_MSG_CONNECTIONRESET=-10061002;
	public static final int SEND_MSG_CONNECTIONRESET_BY_PEER=-10061003;
	public static final int SEND_MSG_BROKENPIPE=-10061004;
	public static final int SEND_MSG_TOOMANYOPENFILES=-10061005;
	public static final int SEND_MSG_TIMEOUT=-10061006;
	
	public static final int RECV_MSG_SOCKETCLOSED=-10062001;
	public static final int RECV_MSG_CONNECTIONRESET=-10062002;
	public static final int RECV_MSG_CONNECTIONRESET_BY_PEER=-10062003;
	public static final int RECV_MSG_BROKENPIPE=-10062004;
	public static final int RECV_MSG_TOOMANYOPENFILES=-10062005;
	public static final int RECV_MSG_TIMEOUT=-10062006;
	
	/**
	 * openConnection raises these for BindException, ConnectException and SocketTimeoutException,
	 * in that order.
	 */
	public static final int ADDRESS_IN_USE=-10063001;
	public static final int CONNECTION_REFUSED=-10063002;
	public static final int CONNECT_TIMEOUT=-10063003;
	
	// 各agent 通用	
	public static final int BASE64_ENCODE_ERROR = -1010;

	public static final int BASE64_DECODE_ERROR = -1011;
	
	public static final int ZIP_MSG_ERROR = -1012;
	
	public static final int UNZIP_MSG_ERROR = -1013;
	
	public static final int INVALID_MSG_FORMAT = -1014;
	
	public static final int ENCRYPT_MSG_ERROR = -1015;
	
	public static final int DECRYPT_MSG_ERROR = -1016;
	
	public static final int GET_SIGNCERTEXTERN_ERROR = -1017;

	public static final int INVALID_CHARACTER_CONTENT = -1018;

	public static final int INVALID_BYTEARRAY_CONTENT = -1019;

	public static final int INVALID_FORM_CONTENT = -1020;

	public static final int INVALID_FILE_CONTENT = -1021;
	
	public static final int CRYPT_TEXT_NULL = -1022;
	
	public static final int HASH_ERROR = -1023;
	
	public static final int API_PASSWD_NULL = -1024;
	
	public static final int SERVICE_NET_PARA_NULL = -1025;

    public static final int INIT_PARA_NULL = -1026;
	
	// PdfAgent 错误	
	public static final int PLAINTEXT_IS_NULL = -1027;
	public static final int PDF_SIGN_RECTANGLE_IS_NULL = -1028;

	// SignHtmlAgent错误
	public static final int PARSE_XML_FAILED = -1029;

	// Jar签名错误
	public static final int SIGN_JAR_FILE_INIT_FAILED = -1030;
	
	public static final int SIGN_JAR_GEN_MANIFEST_FAILED = -1031;
	
	public static final int SIGN_JAR_PUT_MANIFEST_FAILED = -1032;
	
	public static final int SIGN_JAR_GEN_CERTSF_FAILED = -1033;
	
	public static final int SIGN_JAR_GEN_SIGNARURE_FAILED = -1034;
	
	public static final int SIGN_JAR_COPY_JAR_CONTENT_FAILED = -1035;
	
	public static final int SIGN_JAR_ADD_EXT_FILE_FAILED = -1036;
	
	public static final int ERROR_INPUT_PARA = -1050;
	public static final int PARSE_JSON_FAILED = -1060;

	public static final int PARSE_JSON_ATTR_ABSENT = -1061;

	public static final int PARSE_JSON_RESULT_NULL = -1062;

	public static final int PARSE_JSON_ENCRYPTDATA_FORMATERROR = -1063;

	public static final int JSONMESSAGE_SA009_NULL = -1070;
	
	public static final int ENCRYPTDATARESULT_NULL = -1080;
	
	public static final int CERTGETTED_NULL = -1090;

	public static final int CERFILEGETTED_NULL = -1091;

	public static final int SIGNRESULT_NULL = -1100;

	public static final int DECRYPTRESULT_NULL = -1110;
	
	public static final int DIGESTALG_ERROR = -1111;
}
