/*
 * Turns the document argument of a signing request into hex text and starts a Websigner on it.
 * run() first disposes the Websigner kept in a static field from the previous call. It then picks
 * a loading path from the mode code held in the request's pdfOutputFile and rebuilds the request
 * around the hex text. Finally it stores and returns the new Websigner, to which the response
 * object passes unchanged. Early returns skip creating a Websigner and return whatever the static
 * field holds.
 */
package ralremex;

import ralremex.sign.Websigner;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Hex;

import org.apache.commons.codec.binary.Base64;

public class WebsignerPrivilegedAction implements PrivilegedAction {

    /**
     * One instance is shared across all actions, so each run() disposes the prior signer before
     * making a new one.
     */
    private static Websigner websigner;

    WebsignerRequest websignerRequest;

    WebsignerResponse websignerResponse;

    public WebsignerPrivilegedAction(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse) {
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
    }

    @Override
    public Object run() {
        if (websigner != null) {
            System.out.println("websigner is not null.. disposing");
            websigner.dispose();
        }
        System.out.println("Creating new instance");

        // All settings are read up front because the request is replaced near the end and tbs has
        // no setter.
        String tbs = websignerRequest.getTbs();
        String pdfOutFile = websignerRequest.getPdfOutputFile();
        String signtype = websignerRequest.getSignType();
        boolean enableExpiryCheck = websignerRequest.isEnableExpiryCheck();
        String regexFilterIssuerName = websignerRequest.getRegexFilterIssuerName();
        String toBeDisplayed = websignerRequest.getToBeDisplayed();
        String certificateType = websignerRequest.getCertificateType();
        String certClass = websignerRequest.getCertificateClass();
        String pageNo = websignerRequest.getPageNo();
        boolean Cosign = websignerRequest.isCosign();

        System.out.println("tbD" + toBeDisplayed);

        String hexEncodedBytes = null;
        // pdfOutFile carries the input mode: 1 = local file, 2 = URL, 3 = base64, 4 = hex, 5 = none
        if (pdfOutFile.equals("1")) {
            System.out.println("inside 1");
            // A value counts as a file path if it has a slash or backslash or ends in .pdf in any
            // case. For example, "abc" fails and leaves hexEncodedBytes null, while "doc.PDF"
            // passes.
            if (tbs.contains(":/") || tbs.contains(":\\") || tbs.contains("/") || tbs.contains("\\") || tbs.toLowerCase().endsWith(".pdf")) {   //to check given string is a file or not

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(tbs);

                    byte[] pdfbytes = new byte[fis.available()];
                    fis.read(pdfbytes);
                    fis.close();
                    System.out.println("pdfbytes.length-->" + pdfbytes.length);
                    // Each byte becomes two lowercase hex characters, so a 1,000-byte file gives
                    // 2,000 characters.
                    hexEncodedBytes = new String(Hex.encode(pdfbytes));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A read failure only shows a dialog; run() continues with hexEncodedBytes
                    // still null.
                    JOptionPane.showMessageDialog(null, "Error in reading pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Closes the stream when reading threw before the close above. A second close
                    // on an already closed stream has no effect.
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The output name is derived from tbs even when nothing was read. Every ".pdf",
            // matched case-insensitively, becomes "_Signed.pdf", e.g. "report.PDF" gives
            // "report_Signed.pdf".
            pdfOutFile = tbs.replaceAll("(?i)\\.pdf", "_Signed.pdf");

        } else if (pdfOutFile.equals("2")) {

            // Only http and https addresses proceed; anything else returns without building a new
            // Websigner.
            if (!tbs.startsWith("http:/") && !tbs.startsWith("https:/")) {
                JOptionPane.showMessageDialog(null, "PDF url is not valid", "eMSigner", JOptionPane.ERROR_MESSAGE);
                return websigner;
            }

            ObjectInputStream inputFromApplet = null;
            URLConnection uc = null;
            byte[] data = null;
            try {
                URL u = new URL(tbs);
                uc = u.openConnection();
                String contentType = uc.getContentType();
                int contentLength = uc.getContentLength();
                // Text content or an unknown length (-1) is rejected, because the buffer below is
                // sized from the declared length.
                if (contentType.startsWith("text/") || contentLength == -1) {
                    throw new IOException("This is not a binary file.");
                }
                InputStream raw = uc.getInputStream();
                InputStream in = new BufferedInputStream(raw);
                data = new byte[contentLength];
                int bytesRead = 0;
                int offset = 0;
                // Reads until the declared length is filled or the stream ends. For example, a
                // declared 1,000 bytes with the stream ending at 600 throws "Only read 600 bytes;
                // Expected 1000 bytes".
                while (offset < contentLength) {
                    bytesRead = in.read(data, offset, data.length - offset);
                    if (bytesRead == -1) {
                        break;
                    }
                    offset += bytesRead;
                }
                in.close();
                if (offset != contentLength) {
                    throw new IOException("Only read " + offset
                            + " bytes; Expected " + contentLength + " bytes");
                }
                hexEncodedBytes = new String(Hex.encode(data));
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the hex text becomes this marker string rather than staying null,
                // and a Websigner is still created with it.
                hexEncodedBytes = "errorreadingfile";
                JOptionPane.showMessageDialog(null, "Error in reading pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Any exception in this cleanup is swallowed, so it never replaces the outcome set
                // above.
                try {
                    inputFromApplet.close();
                    inputFromApplet = null;
                    data = null;
                    uc = null;
                } catch (Exception e) {
                }
            }
        } else if (pdfOutFile.equals("3")) {
            System.out.println("Inside action 4");
            System.out.println("encoded pdf length : " + tbs.length());
            try {
                // Mode 3 decodes Base64 text and re-encodes it as hex, e.g. "QUJD" decodes to
                // three bytes and becomes "414243".
                byte[] decodedContents = Base64.decodeBase64(tbs);
                System.out.println("decoded pdf length : " + decodedContents.length);
                hexEncodedBytes = new String(Hex.encode(decodedContents));
                System.out.println("hex encoded pdfbytes.length-->" + decodedContents.length);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Error in reading pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
                // A decoding failure shows a dialog and returns without a new Websigner.
                return websigner;
            }

        } else if (pdfOutFile.equals("4")) {
            System.out.println("Inside action 4");

            System.out.println("encoded pdf length : " + tbs.length());
            // Mode 4 takes tbs as hex already and passes it through unchanged.
            hexEncodedBytes = tbs;

        }
            else if (pdfOutFile.equals("5")) {
                System.out.println("Inside action 5");
                // Mode 5 sends no document content; any other unmatched code leaves
                // hexEncodedBytes null.
                hexEncodedBytes = "";
            }

        // The new request carries the hex text as tbs. In mode 1 it also carries the derived
        // output path; other modes keep the mode code in that slot.
        websignerRequest = new WebsignerRequest(hexEncodedBytes, pdfOutFile, toBeDisplayed, signtype);
        websignerRequest.setEnableExpiryCheck(enableExpiryCheck);
        websignerRequest.setRegexFilterIssuerName(regexFilterIssuerName);
        websignerRequest.setCertificateType(certificateType);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setPageNo(pageNo);
        websignerRequest.setCosign(Cosign);

        // The constructor receives the shared response object, the same one the applet's getters
        // read.
        websigner = new Websigner(websignerRequest, websignerResponse);

        return websigner;
    }
}
