/*
 * Wraps an X509Certificate together with display fields derived from it: subject and issuer DN
 * normalized by NetSignAgentUtil.getDN, an upper-case hex serial passed through dealSN, yyyyMMdd
 * validity dates, and a bank code from PBCUtil.getBankID. setCert, also used by the one-argument
 * constructor, fills all of these in one step; the separate setters change single fields without
 * touching the certificate, so the fields match cert only right after setCert. The no-argument
 * constructor leaves every field null. getBase64Cert and toString encode the certificate's DER
 * bytes.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.frame.util.PBCUtil;

/**
 * 通用证书类
 *
 */
public class GenericCertificate {

    /**
     * Derived from the normalized subject in setCert.
     */
    private String bankcode;
    private String subject;
    /**
     * Upper-case hex after dealSN.
     */
    private String ser_number;
    private String issuer_subject;
    /**
     * Day precision, yyyyMMdd, in the default time zone; end_time likewise.
     */
    private String start_time;
    private String end_time;
    private X509Certificate cert;

    public GenericCertificate() {
    }

    public GenericCertificate(X509Certificate cert) {
        setCert(cert);
    }

    public String getBankcode() {
        return bankcode;
    }

    public void setBankcode(String bankcode) {
        this.bankcode = bankcode;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSer_number() {
        return ser_number;
    }

    public void setSer_number(String ser_number) {
        this.ser_number = ser_number;
    }

    public String getIssuer_subject() {
        return issuer_subject;
    }

    public void setIssuer_subject(String issuer_subject) {
        this.issuer_subject = issuer_subject;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public String getBase64Cert() {
        // Null with no certificate; an encoding failure is printed and also yields null.
        if (cert == null) {
            return null;
        }
        try {
            return nbcb.cn.com.infosec.netsign.crypto.util.Base64.encode(cert.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
        // cert must be non-null here, since its fields are read directly.
        this.subject = NetSignAgentUtil.getDN(cert.getSubjectDN().toString());
        // e.g. serial 0xab12 becomes "AB12" before dealSN.
        this.ser_number = NetSignAgentUtil.dealSN(cert.getSerialNumber().toString(16).toUpperCase());
        this.issuer_subject = NetSignAgentUtil.getDN(cert.getIssuerDN().toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        this.start_time = sdf.format(cert.getNotBefore());
        this.end_time = sdf.format(cert.getNotAfter());
        // Must come after subject is set, because it reads this.subject.
        this.bankcode = PBCUtil.getBankID(this.subject);
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("=============BEGIN GenericCertificate===================\n");
        s.append("bankCode:").append(this.bankcode).append("\n");
        s.append("issuerSubject:").append(this.issuer_subject).append("\n");
        s.append("serialNumber:").append(this.ser_number).append("\n");
        s.append("subject:").append(this.subject).append("\n");
        s.append("startTime:").append(this.start_time).append("\n");
        s.append("endTime:").append(this.end_time).append("\n");
        if (cert != null) {
            try {
                // If encoding fails the cert line is silently omitted.
                s.append("cert:").append(Base64.encode(cert.getEncoded())).append("\n");
            } catch (Exception e) {
            }
        }
        s.append("=============END GenericCertificate=====================\n");
        return s.toString();
    }
}
