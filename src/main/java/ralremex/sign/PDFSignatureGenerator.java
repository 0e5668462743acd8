/*
 * Signs a hex-encoded PDF with a key and certificate chain taken from a keystore entry, and
 * returns the signed PDF as Base64. The constructor copies everything it needs from the entry;
 * generator reads the visible signature box from WebsignerResponse, decodes the document, passes
 * it to PdfSigner.sign and encodes the output. Any failure returns text starting with "Error - "
 * instead of Base64, so callers tell failure apart by that prefix.
 */
package ralremex.sign;

import com.itextpdf.text.Rectangle;

import ralremex.WebsignerResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;

public class PDFSignatureGenerator {
    private PrivateKey privateKey;
    private String alias;
    private String tbs; 
    private X509Certificate certificate;  
    private Certificate [] certificateChain;
    private Provider provider;
    boolean Cosign;
    /**
     * Signature rectangle corners, lower-left (x1, y1) and upper-right (x2, y2), set anew on every
     * generator call.
     */
    private int x1,y1,x2,y2;
    WebsignerResponse response;
    String pageNo;
    String reason;
    String location;

    public PDFSignatureGenerator(String alias, String tbs, KeystoreEntry keystoreEntry, String reason, String location, boolean Cosign, String pageNo) {
        this.alias = alias;
        this.privateKey = keystoreEntry.getPrivateKey();   
        this.tbs = tbs;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider = keystoreEntry.getProvider();
        this.Cosign = Cosign; 
        this.pageNo = pageNo;
        this.reason = reason;
        this.location = location;
    }
    public String generator(){
    
        try {
           try{
            String[] value = new String[4];
        
            System.out.println("Getting input values ::"+WebsignerResponse.getCoordinate());
            // Expects "x1,y1,x2,y2"; for example "10,20,200,80" gives a box from (10,20) to
            // (200,80).
            value = WebsignerResponse.getCoordinate().split(",");
        
            x1 = Integer.parseInt(value[0]);
            y1 = Integer.parseInt(value[1]);
            x2 = Integer.parseInt(value[2]);
            y2 = Integer.parseInt(value[3]);
         } catch(Exception ex){
            System.out.println("Entered default coordinate"+ex);
            x1 = 240; y1 = 100; x2 = 450; y2 = 150;
         }  
            // tbs must be valid hex of the PDF bytes; bad hex throws and is returned as an error
            // string.
            ByteArrayInputStream bais = new ByteArrayInputStream(Hex.decode(tbs));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String ownerPassword = null;
            boolean isVisible = true;
            int [] signatureOnPage = new int[1];
            Rectangle signRectangle = new Rectangle(x1, y1, x2, y2);
            PdfSigner.sign(bais, baos, privateKey, certificateChain, ownerPassword, isVisible, signRectangle, signatureOnPage, reason, location,pageNo,response,Cosign);
            byte[] signedBytes = baos.toByteArray();  
            bais.close();
            baos.close();
            return  Base64.encodeBase64String(signedBytes);    
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Error - "+ex.getLocalizedMessage();
        }             
    }
}
