/*
 * Holds shared constants: two int communication modes, two boolean data modes, short mode words,
 * and many operation-name strings, most of which end in "Processor". The class has no methods or
 * state. Each field is a static final primitive or String literal, so it is a compile-time
 * constant whose value is copied into every class that uses it. Changing a value therefore takes
 * effect only in classes that are recompiled.
 */
package nbcb.cn.com.infosec.netsign.base;

public class TransUtil {

	/**
	 * The two communication modes are the distinct ints 0 and 1, so comparing against either
	 * constant tells the modes apart.
	 */
	public static final int COMMUNICATE_ENCRYPT_MODE = 0;

	public static final int COMMUNICATE_PLAIN_MODE = 1;
	
	/**
	 * Because the zip modes are plain booleans, DATA_UNZIP_MODE is just false, and any boolean
	 * left at its default already equals it.
	 */
	public static final boolean DATA_ZIP_MODE = true;
	
	public static final boolean DATA_UNZIP_MODE = false;
	
	/**
	 * These are short lowercase words rather than operation names, so they never collide with the
	 * Processor strings below.
	 */
	public static final String HARD = "hard";
	
	public static final String SOFT = "soft";

	public static final String REQUEST = "request";

	public static final String RESPONSE = "response";

	/**
	 * From here on, the literal is the value; the constant name does not always match it. For
	 * example, PDF_SIGN holds "PDFSignatureProcessor", and RAW_Verify uses mixed case in its name
	 * only.
	 */
	public static final String ATTACHED_VERIFY = "AttachedVerifyProcessor";
	
	public static final String DETACHED_VERIFY = "DetachedVerifyProcessor";

	public static final String RAW_Verify = "RAWVerifyProcessor";

	public static final String PDF_VERIFY = "PDFVerifyProcessor";

	public static final String ATTACHED_SIGN = "AttachedSignProcessor";

	public static final String ATTACHED_SIGN_WITH_PFX = "AttachedSignWithPFXProcessor";

	public static final String CMS_ATTACHED_SIGN = "CMSAttachedSignProcessor";

	/**
	 * The dedicated detached, attached and PFX variants each have their own literal, so they stay
	 * distinct from the plain sign operations above.
	 */
	public static final String DETACHED_SIGN = "DetachedSignProcessor";//专用分离签名
	public static final String PBCCRC_DETACHED_SIGN = "PBCCRCDetachedSignProcessor";
	public static final String PBCCRC_ATTACHED_SIGN = "PBCCRCAttachedSignProcessor";

	public static final String DETACHED_SIGN_WITH_PFX = "DetachedSignWithPFXProcessor";

	public static final String CMS_DETACHED_SIGN = "CMSDetachedSignProcessor";

	public static final String RAW_SIGN = "RAWSignProcessor";

	public static final String RAW_SIGN_WITH_PFX = "RAWSignWithPFXProcessor";
	
	public static final String PDF_SIGN = "PDFSignatureProcessor";

	public static final String PDF_SIGN_WITH_PFX = "PDFSignatureWithPFXProcessor";

	public static final String PDF_ENCRYPT="EncryptPDFByCertProcessor";

	public static final String MAKE_ENVELOPE="MakeEnvelopedMSGProcessor";

	public static final String MAKE_MS_ENVELOPE="MakeMSEnvelopedMSGProcessor";

	/**
	 * The decrypt literals begin with "Decrypto", while DECRYPT_ZTC_MESSAGE uses "Decrypt", so
	 * literals must be copied exactly rather than rebuilt from a pattern.
	 */
	public static final String DECRYPT_ENVELOPE="DecryptoEnvelopedMSGProcessor";
	
	public static final String DECRYPT_MS_ENVELOPE="DecryptoMSEnvelopedMSGProcessor";

	public static final String DECRYPT_ZTC_MESSAGE="DecryptZTCMessageProcessor";
	
	public static final String DIGEST_SIGN_VERIFY = "DigestSignVerifyProcessor";
	
	/**
	 * The administration operations come in matching add, modify, remove, start and stop literals
	 * for the server and DC server, and each pair differs only by the "DC" token.
	 */
	public static final String ADD_DC_SERVER = "AddNewDCServerProcessor";

	public static final String ADD_SERVER = "AddNewServerProcessor";
	
	public static final String GEN_P10_REQUEST = "GenerateP10RequestProcessor";
	
	public static final String GET_SYS_INFO = "GetSystemInfoProcessor";
	
	public static final String IMPORT_JKS_CERT = "ImportJKSCertProcessor";
	
	public static final String MODIFY_DC_SERVER = "ModifyDCServerProcessor";
	
	public static final String MODIFY_SERVER = "ModifyServerProcessor";
	
	public static final String REMOVE_DC_SERVER = "RemoveDCServerProcessor";
	
	public static final String REMOVE_SERVER = "RemoveServerProcessor";
	
	public static final String SHUTDOWN_SYS = "ShutdownSystemProcessor";
	
	public static final String GET_LICINFO = "GetLicenceInfoProcessor";
	
	public static final String UPLOAD_LIC = "UploadLicenceProcessor";
	
	public static final String START_DEBUG = "StartDebugProcessor";
	
	public static final String STARTUP_DC_SERVER = "StartupDCServerProcessor";
	
	public static final String STARTUP_SERVER = "StartupServerProcessor";
	
	public static final String STOP_DC_SERVER = "StopDCServerProcessor";
	
	public static final String STOP_DEBUG = "StopDebugProcessor";
	
	public static final String STOP_SERVER = "StopServerProcessor";
	
	public static final String HEARTBEAT = "HeartbeatProcessor";
	
	public static final String SET_JCE = "SetJCEProcessor";
	
	public static final String UPLOAD_RAWCERT = "UploadRAWCertProcessor"; //PBC公私钥证书 工作密钥 证书导入
	
	public static final String GET_RAWCERT_CONF = "GetRAWCertConfProcessor";
	
	public static final String MODIFY_RAWCERT_CONF = "ModifyRAWCertConfProcessor";
	
	public static final String VERIFY_QLB_KEY_BUSINESS = "VerifyQLBKeyBusinessProcessor";
	
	public static final String ADD_IMAGE_TO_PDF = "AddImage2PDFProcessor";
	
	/**
	 * There are six barcode operations, one for each format, and their literals differ only in the
	 * format token between "GenerateBarCode" and "Processor".
	 */
	public static final String GENERATE_BARCODE_39 = "GenerateBarCode39Processor";
	public static final String GENERATE_BARCODE_128 = "GenerateBarCode128Processor";
	public static final String GENERATE_BARCODE_INTER25 = "GenerateBarCodeInter25Processor";
	public static final String GENERATE_BARCODE_CODABAR = "GenerateBarCodeCodabarProcessor";
	public static final String GENERATE_BARCODE_PDF417 = "GenerateBarCodePDF417Processor";
	public static final String GENERATE_BARCODE_QRCODE = "GenerateBarCodeQRCodeProcessor";
	public static final String RAW_AFTERWARDS_VERIFY = "RAWAfterwardsVerifyProcessor";//RAW 验签（验过期证书）
	public static final String ATTACHED_AFTERWARDS_VERIFY = "AttachedAfterwardsVerifyProcessor";//附着验签（验过期证书）
	/**
	 * This completes the afterwards trio with the RAW and attached literals above, and it follows
	 * the same naming scheme.
	 */
	public static final String DETACHED_AFTERWARDS_VERIFY = "DetachedAfterwardsVerifyProcessor";
	
	
	public static final String XML_ENVELOPED_SIGN = "XMLEnvelopedSignProcessor";
	public static final String  XML_ENVELOPING_SIGN = "XMLEnvelopingSignProcessor";
	/**
	 * The literal is spelled "Dateched", so any string compared with it must use that exact
	 * spelling.
	 */
	public static final String  XML_DETACHED_SIGN = "XMLDatechedSignProcessor";
	public static final String  XML_ALIPAY_SIGN = "XMLAlipaySignProcessor";
	public static final String  XML_ALIPAY_VERIFY = "XMLAlipayVerifyProcessor";
	/**
	 * This holds the same literal as XML_DETACHED_SIGN, so equals between the two is true and the
	 * value alone cannot tell which constant produced it.
	 */
	public static final String  XML_SIGN_VERIFY = "XMLDatechedSignProcessor";
	public static final String  XML_TENPAY_SIGN = "XMLTenPaySignProcessor";
	public static final String  XML_CHINA_PORT_SIGN = "XMLChinaPortSignProcessor";
	public static final String  XML_BAI_FU_BAO_SIGN = "XMLBaiFuBaoSignProcessor";
	public static final String  XML_SIGNATURE_AFTERWARDS_VERIFY="XMLSignatureAfterwardsVerifyProcessor"; //过期证书校验 
	public static final String  XML_SIGNATURE_VERIFY="XMLSignatureVerifyProcessor";
	public static final String  XML_SIGNATURE_VERIFY_BY_CERT="XMLVerifyByCertProcessor";
	public static final String  VERIFY_PBC_RAW_SIG="PBCRAWVerifyProcessor";
	
	/**
	 * These operation literals are named in camel case, while their constants are upper case with
	 * no word breaks.
	 */
	public static final String GETBANKINFOLISTPROCESSOR="GetBankInfoListProcessor";		//rd查询主机信息列表	
	public static final String ADMINUPLOADCERTPROCESSOR="AdminUploadCertProcessor";		//rd单个上传（向主机上传证书）
	public static final String ADMINBATCHUPLOADCERTPROCESSOR="AdminBatchUploadCertProcessor";//rd批量上传证书
	public static final String ADMINBATCHUPLOADROWPROCESSOR="AdminBatchUploadRowProcessor";	//rd批量上行证书（从主机下载证书）
	public static final String ADMINBATCHUPLOADBANKNAMEPROCESSOR="AdminBatchUploadBankNameProcessor";	//rd批量上传主机信息（例如总分行行号行名）
	public static final String DELETEBANKINFOPROCESSOR="DeleteBankInfoProcessor";			//rd删除主机信息
	public static final String UPDATEBANKINFOPROCESSOR="UpdateBankInfoProcessor";			//rd更新主机信息（例如总分行行号行名）
	public static final String UPDATEEXTENEDCONFIGPROCESSOR="UpdateExtenedConfigProcessor";	//rd更新平台信息（包含平台自动同步证书）
	public static final String SYN_SHAKEHANDSPROCESSOR="SYNShakeHandsProcessor";			//sync主从握手
	/**
	 * Unlike most of its neighbours, this entry has no trailing note, and neither does
	 * SYN_UPLOADBANKINFOPROCESSOR.
	 */
	public static final String SYN_SAYGOODBYEPROCESSOR="SYNSayGoodbyeProcessor";
	public static final String SYN_DOWNLOADCERTPROCESSOR="SYNDownloadCertProcessor";		//sync主从同步证书包括增量
	public static final String SYN_DOWNLOADBANKINFOPROCESSOR="SYNDownloadBankInfoProcessor";//sync下载主机信息，增量
	public static final String SYN_DELETECERTPROCESSOR="SYNDeleteCertProcessor";			//sync主从同步删除证书，增量
	public static final String SYN_UPLOADCERTPROCESSOR="SYNUploadCertProcessor";			//sync主机上传证书（把自己名下的证书发送到主机）
	public static final String SYN_UPLOADBANKINFOPROCESSOR="SYNUploadBankInfoProcessor";
	public static final String SYN_RELOADRESOURCEPROCESSOR="SYNReloadResourceProcessor";	//sync重新加载资源
	public static final String SYN_MODIFYCONFIGPROCESSOR="SYNModifyConfigProcessor";		//sync修改配置，包含自动同步证书
	public static final String SYN_FULLWEBINCRESYNPROCESSOR="SYNFullWebIncreSynProcessor";	//sync主机业务主要维护界面
	
	/**
	 * The RAW certificate maintenance literals start with a verb and use "RAWCert" without the
	 * "PBC" prefix that appears in their constant names.
	 */
	public static final String DELETE_PBC_RAW_CERT = "DeleteRAWCertProcessor";
	public static final String DOWNLOAD_PBC_RAW_CERT = "DownloadRAWCertProcessor";
	public static final String GET_PBC_RAW_CERT_LIST = "GetRAWCertListProcessor";
	public static final String RELOAD_RAW_CERTS_CONFIG = "ReloadRAWCertsConfigProcessor";
	public static final String GET_PBC_RAW_CERT_DETAIL = "GetRAWCertDetailProcessor";
	public static final String VERIFY_CERT_CHAIN_PROCESSOR="VerifyCertChainProcessor";
	public static final String VERIFY_CERT_SERIALNUM_CRL_PROCESSOR="IsCertRevokedProcessor";
	public static final String VERIFY_RAW_SIGNED_VALUE_PROCESSOR="VerifyRawSignedValueProcessor";
	public static final String VERIFY_DETACHED_SIGNED_VALUE_PROCESSOR="VerifyDetachedSignedValueProcessor";
	public static final String VERIFY_TSA_SIGNATURE_PROCESSOR="VerifyTSASignatureProcessor";
	public static final String VERIFY_CERT_PROCESSOR = "VerifyCertProcessor";
	/**
	 * This literal has no "Processor" suffix, unlike the operation names around it.
	 */
	public static final String PBCSHLC_DETACHED_SIGN ="PBCSHLC";

	/**
	 * The literals start with "WeChartStock", spelled as shown, followed by the action.
	 */
	public static final String WCS_GENP10 = "WeChartStockGenerateP10Processor";
	public static final String WCS_GENPFX = "WeChartStockGeneratePFXProcessor";
	public static final String WCS_DELETEKEYPAIR = "WeChartStockDeleteKeyPairProcessor";
	public static final String WCS_ATTACHEDSIGN = "WeChartStockAttachedSignatureProcessor";
	public static final String WCS_DETACHEDSIGN = "WeChartStockDetachedSignatureProcessor";
	
	public static final String GET_SIGNCERT = "GetSignCertProcessor";
	
	/**
	 * The hash variants add "Hash" to the end of the detached and RAW sign and verify actions, so
	 * they stay distinct from DETACHED_SIGN, RAW_SIGN and the matching verify literals.
	 */
	public static final String DETACHED_SIGNHASH="DetachedSignHashProcessor";
	public static final String DETACHED_VERIFYHASH="DetachedVerifyHashProcessor";
	public static final String RAW_SIGNHASH = "RAWSignHashProcessor";
	public static final String RAW_VERIFYHASH = "RAWVerifyHashProcessor";
	
	/**
	 * These mode words are the same strings as SYMM_ENCRYPT_MODE and SYMM_DECRYPT_MODE further
	 * down, so equals holds across the two sets.
	 */
	public static final String UNSYMM_ENCRYPT_MODE="enc";
	public static final String UNSYMM_DECRYPT_MODE="dec";
	
	/**
	 * GET_SERVER_INFO is a separate literal from GET_SYS_INFO, and the two do not compare equal.
	 */
	public static final String UNSYMM_ENCRYPTION = "UnSymmEncryptionProcessor";
	public static final String WANGLIAN_MAKE_ENVELOPE = "MakeWangLianEnvelopedProcessor";
	public static final String WANGLIAN_DECRYPT_ENVELOPE = "DecryptWangLianEnvelopeProcessor";
	public static final String GET_SERVER_INFO = "GetServerInfoProcessor";

	//工商电子资质审核 产品
	public static final String PCAC_MAKE_ENVELOPE ="MakePCACTYSHEnvelopeProcessor";
	/**
	 * This literal pairs with PCAC_MAKE_ENVELOPE just above it, and only the leading verb differs.
	 */
	public static final String PCAC_DECRYPT_ENVELOPE = "DecryptPCACTYSHEnvelopeProcessor";
	
	//银联 CUPNCP 产品
	public static final String CUPNCP_ENCRYPT = "CUPNCPEncryptProcessor";
	/**
	 * The CUPNCP literals share the "CUPNCP" prefix and vary only in the action.
	 */
	public static final String CUPNCP_DECRYPT ="CUPNCPDecryptProcessor";
	public static final String CUPNCP_RAWSIGN ="CUPNCPRawSignProcessor";
	public static final String CUPNCP_RAWVERIFY = "CUPNCPRawVerifyProcessor";
	/**
	 * These two are general operations listed under the CUPNCP heading; their literals carry no
	 * CUPNCP prefix.
	 */
	public static final String GENERATE_RANDOM = "GenerateRandomProcessor";
	public static final String REWARP_ENVELOPE = "RewarpEnvelopeProcessor";
	
	//NSS特有指令
	public static final String CLIENT_DEBUG = "ClientDebugProcessor";
	/**
	 * Most NSS-specific literals carry an "NSS" prefix, but SET_SYMM_KEY, SYMM_ENCRYPTION,
	 * MESSAGE_DIGEST and the group envelope literals in this block do not.
	 */
	public static final String NSS_GEN_KEYPAIR = "NSSGenKeyPairProcessor";
	public static final String NSS_DELETE_KEYPAIR = "NSSDeleteKeyPairProcessor";
	public static final String NSS_EXPORT_KEYPAIR = "NSSExportKeyPairProcessor";
	public static final String NSS_IMPORT_KEYPAIR = "NSSImportKeyPairProcessor";
	public static final String NSS_RAW_SIGN="NSSRAWSignProcessor";
	public static final String NSS_RAW_VERIFY = "NSSRAWVerifyProcessor";
	public static final String NSS_GET_KEYPAIR_LIST = "NSSGetKeyPairListProcessor";
	public static final String NSS_JSON_ENC_DEC = "NSSJsonEncryptAndDecryptProcessor";
	public static final String SET_SYMM_KEY = "SetSymmKeyProcessor";
	public static final String SYMM_ENCRYPTION = "SymmEncryptionProcessor";
	/**
	 * "enc" and "dec" duplicate the UNSYMM mode literals, so a mode value alone does not show
	 * whether the operation was symmetric or asymmetric.
	 */
	public static final String SYMM_ENCRYPT_MODE="enc";
	public static final String SYMM_DECRYPT_MODE="dec";
	public static final String MESSAGE_DIGEST = "MessageDigestProcessor";
	public static final String MAKE_GROUP_ENVELOPE = "MakeGroupEnvelopedMsgProcessor";
	public static final String DECRYPT_GROUP_ENVELOPE = "DecryptoGroupEnvelopedMSGProcessor";	
	public static final String NSS_GEN_P10 = "NSSGenP10Processor";

	/**
	 * Despite the MODE in its name, this holds an operation literal, not a mode word like "enc",
	 * and it differs from SYMM_ENCRYPTION.
	 */
	public static final String PBC_SYMM_ENC_MODE = "SymmEncryptionWithModeProcessor";
	
}
