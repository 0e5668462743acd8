/*
 * Exposes PDF signing to a page script through a Swing applet. open() packs its arguments into a
 * WebsignerRequest and pairs it with a fresh WebsignerResponse that points back to this applet. It
 * then runs a WebsignerPrivilegedAction under AccessController.doPrivileged. The getters read
 * fields of that response object and map a null field to a fallback value. open() must run before
 * any getter, because websignerResponse is assigned only there; static helpers read local files as
 * text or Base64.
 */
package ralremex;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;

public class WebsignerAppletPdf extends JApplet {

    /**
     * Replaced on every open() call; the same object is handed to the privileged action.
     */
    WebsignerRequest websignerRequest;
    /**
     * Null until open() first runs, so calling any getter earlier throws NullPointerException.
     */
    WebsignerResponse websignerResponse;

    @Override
    public void init() {
        super.init();
        System.out.println("Init of Applet");
    }

    /**
     * Argument positions do not follow the request constructor's parameter names. action becomes
     * the request's pdfOutputFile, which WebsignerPrivilegedAction reads as the input-mode code,
     * and outputFile lands in toBeDisplayed. coordinate goes to a static field shared by all
     * responses, so the latest call's value wins.
     */
    public void open(String tbs, String action, String outputFile, String signType, String coordinate, String pageNo, boolean paramEnableExpiryCheck, String paramRegexFilterIssuerName, String certificateType, String certClass, boolean Cosign) {
        websignerResponse = new WebsignerResponse(this);
        WebsignerResponse.setCoordinate(coordinate);
        websignerRequest = new WebsignerRequest(tbs, action, outputFile, signType);
        websignerRequest.setSignType(signType);
        websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
        websignerRequest.setCertificateType(certificateType);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setPageNo(pageNo);
        websignerRequest.setCosign(Cosign);
        // A null or whitespace-only filter leaves regexFilterIssuerName at null rather than
        // storing a blank pattern.
        if (paramRegexFilterIssuerName != null && paramRegexFilterIssuerName.trim().length() > 0) {
            websignerRequest.setRegexFilterIssuerName(paramRegexFilterIssuerName);
        }
        WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(websignerRequest, websignerResponse);
        // The action's return value is discarded; results reach the caller only through
        // websignerResponse.
        AccessController.doPrivileged(websignerPrivilegedAction);

    }

    /**
     * Unlike the other getters, this returns null when no status has been set.
     */
    public String getfinalStatus() {
        if (websignerResponse.getFinalStatus() != null) {
            return websignerResponse.getFinalStatus();
        }
        return null;
    }

    public String getPanNumber() {
        if (websignerResponse.getPanNumber() != null) {
            return websignerResponse.getPanNumber();
        }
        // A missing PAN yields this message text rather than an empty string, so callers cannot
        // detect absence by emptiness.
        return "Invalid PAN Number. Please check...";
    }

    /**
     * A null signature maps to an empty string; the certificate getters below follow the same
     * null-to-empty rule.
     */
    public String getGeneratedSignature() {
        if (websignerResponse.getSignature() != null) {
            return websignerResponse.getSignature();
        }
        return "";
    }

    public String getCommonName() {
        if (websignerResponse.getCommonName() != null) {
            return websignerResponse.getCommonName();
        }
        return "";
    }

    public String getSerialNumber() {
        if (websignerResponse.getSerialNumber() != null) {
            System.out.println("SerialNumber>>>>>>>>>>>>>>>>>> " + websignerResponse.getSerialNumber());
            return websignerResponse.getSerialNumber();
        }
        return "";
    }

    public String getSubjectDN() {
        if (websignerResponse.getSubjectDN() != null) {
            System.out.println("SubjectDN " + websignerResponse.getSubjectDN());
            return websignerResponse.getSubjectDN();
        }
        return "";
    }

    public String getExpiryDate() {
        if (websignerResponse.getExpiryDate() != null) {
            return websignerResponse.getExpiryDate();
        }
        return "";
    }

    public String getIssuedDate() {
        if (websignerResponse.getIssuedDate() != null) {
            return websignerResponse.getIssuedDate();
        }
        return "";
    }

    public String getIssuerCommonName() {
        if (websignerResponse.getIssuerCommonName() != null) {
            return websignerResponse.getIssuerCommonName();
        }
        return "";
    }

    public String getCountry() {
        if (websignerResponse.getCountry() != null) {
            return websignerResponse.getCountry();
        }
        return "";
    }

    public String getEmail() {
        if (websignerResponse.getEmail() != null) {
            return websignerResponse.getEmail();
        }
        return "";
    }

    public String getCertificateClass() {
        if (websignerResponse.getCertificateClass() != null) {
            return websignerResponse.getCertificateClass();
        }
        return "";
    }

    /**
     * Returns true only while the current time is before the start of the fixed cut-off day parsed
     * below in the default time zone. A parse failure also returns false.
     */
    public boolean SimpleDateCheck() {
        boolean isvalid = false;
        try {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String end = "20/07/2017";
            Date enddate = dateFormat.parse(end);

            if (date.before(enddate)) {
                isvalid = true;
            } else {
                isvalid = false;
            }
        } catch (Exception ex) {
            isvalid = false;
            System.out.println("Error in Date validation");
        }
        return isvalid;
    }

    /**
     * Reads the whole file into a buffer sized by available() and decodes it with the platform
     * default charset. Any exception is printed and null is returned.
     */
    public String getFilecontent(String filename) {
        String content = null;
        try {
            File file = new File(filename);
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            content = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads the file the same way as getFilecontent but returns the bytes Base64-encoded, e.g.
     * three bytes become four characters. On failure it logs at SEVERE and returns null.
     */
    public static String getbytes(String path) {
        String toBeSignedFile = null;
        FileInputStream fis = null;

        try {

            fis = new FileInputStream(path);
            byte[] pdfbytes = new byte[fis.available()];
            fis.read(pdfbytes);
            fis.close();
            System.out.println("pdfbytes.length-->" + pdfbytes.length);
            toBeSignedFile = Base64.encodeBase64String(pdfbytes);
            System.out.println("Encoded pdfbytes-->" + toBeSignedFile);
        } catch (Exception ex) {
            Logger.getLogger(WebsignerPrivilegedAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        return toBeSignedFile;
    }

    /**
     * Runs one signing pass with sample values: mode "1" (local file), page "all", expiry check
     * off, an empty issuer filter that stays unset, and cosign on.
     */
    public static void main(String[] args) {
        WebsignerAppletPdf websignerApplet = new WebsignerAppletPdf();

        websignerApplet.init();

        websignerApplet.open("D:/Tester/Correct/Sample1.PDF", "1", "D:/Tester/Output/Sample1.PDF", "sign", "100,100,200,160", "all", false, "", "DSC", "1|2|3", true);
    }

}
