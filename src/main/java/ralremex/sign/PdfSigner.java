/*
 * Signs a PDF with iText. The input is opened with PdfReader, using an owner password when one is
 * given, and PdfStamper.createSignature writes an appended signed revision to the output stream.
 * The PdfSignatureAppearance gets the key, chain, reason, location, current time and a random
 * field name. For a visible signature, the pages come either from the caller's rectangle over
 * every page or from a selection keyword or comma list with coordinates from WebsignerResponse.
 * setVisibleSignature places the field on the first listed page and copies its appearance onto the
 * rest, then the cosign flag picks the certification level and closing the stamper writes the
 * result.
 */
package ralremex.sign;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;

import ralremex.WebsignerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class PdfSigner {

     /**
      * Reads the PDF from is, adds one signature field with the given key and chain, and writes
      * the result to os. Failures in opening, stamping and closing are printed and thrown.
      */
     public static void  sign(InputStream is, OutputStream os, PrivateKey key, Certificate[] chain, String ownerPassword, boolean isVisible, Rectangle signRectangle, int signatureOnPage[], String reason, String location,String pagelevelselection, WebsignerResponse response,boolean Cosign) throws IOException, DocumentException {



        PdfReader reader = null;

        // The owner password is trimmed and encoded with the platform default charset; a null or
        // blank one opens the file without a password.
        if (ownerPassword != null && ownerPassword.trim().length() != 0) {
            try {
                reader = new PdfReader(is, ownerPassword.trim().getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        } else {
            try {
                reader = new PdfReader(is);
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
        PdfStamper stp = null;
        try {
            // The null character keeps the input's PDF version, the null file keeps the work in
            // memory, and true appends an incremental revision so earlier revisions and signatures
            // are kept unchanged.
            stp = PdfStamper.createSignature(reader, os, '\0', null, true);
        } catch (IOException ex) {
           ex.printStackTrace();
           throw ex;
        } catch (DocumentException ex) {
            ex.printStackTrace();
            throw ex;
        }

         Image img = null;
         try {
             URL imageURL = PdfSigner.class.getClassLoader().getResource("images/emsigner1.png");
             img = Image.getInstance(imageURL);

         } catch (Exception e1) {
             System.out.println("Error : " + e1.getLocalizedMessage());
         }

         BaseFont bf = null;
         try {
             bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);
         } catch (Exception e1) {
             System.out.println("Error : " + e1.getLocalizedMessage());
         }
         
         img.setAbsolutePosition(350, 0);
         int red = 255, green = 255, blue = 255; // White
         img.setTransparency(new int[]{red, red, green, green, blue, blue});
         PdfSignatureAppearance sap = stp.getSignatureAppearance();
         

        // The third argument, the CRL list, is null, so none are embedded.
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        sap.setReason(reason);
        sap.setLocation(location);



        sap.setSignDate(Calendar.getInstance());




        // Random bytes used as the signature field name
        Random random = new Random();

        // Twenty bytes encode to 28 Base64 characters, giving each run a fresh field name that
        // will not normally clash with a field from an earlier signature.
        byte[] signnamebytes = new byte[20];
        random.nextBytes(signnamebytes);

        List<Integer> pagesToBeSignedList = new ArrayList<Integer>();
        int totalPages = reader.getNumberOfPages();
        int pageToBeSigned =0;
        int j= 0;
        int i= 0;
        System.out.println("tot:"+totalPages);
         // Collects pages 1 through totalPages in order, so a 3-page file gives [1, 2, 3].
         for(j = 1 ; j <= totalPages ; j++){
            pageToBeSigned = j;
            if(pageToBeSigned>0 &&
                   (!pagesToBeSignedList.contains(pageToBeSigned))){
                System.out.println("pagetbs"+pageToBeSigned);
                pagesToBeSignedList.add(pageToBeSigned);
            }

       }
        if(pagesToBeSignedList != null) {
            System.out.println("list::"+pagesToBeSignedList.size());
            // The caller's signatureOnPage array is replaced here, so the default visible path
            // puts the field on page 1 and repeats its appearance on every other page.
            signatureOnPage = new int[pagesToBeSignedList.size()];
            for (int pageToSign : pagesToBeSignedList) {
                signatureOnPage[i] = pageToSign;
                i++;
            }

        }
        if (isVisible) {

            // pagelevelselection must be non-null when isVisible is true; an empty string uses the
            // caller's rectangle, and any other value uses the coordinates from WebsignerResponse.
            if(pagelevelselection.isEmpty())
            {
                try {
                    setVisibleSignature(stp, sap, signRectangle, signatureOnPage, Base64.encodeBase64String(signnamebytes));
                    sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
                    
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }else{

              List<Integer> pagesList = new ArrayList<Integer>();
              String coordinates = WebsignerResponse.getCoordinate();
              // Needs at least four comma-separated numbers, read as lower-left x, y and
              // upper-right x, y; for example "36,36,236,106" gives a 200 by 70 point box.
              String[] coordinateValues = coordinates.split(",");

                float x1 = Float.valueOf(coordinateValues[0]);
                float y1 = Float.valueOf(coordinateValues[1]);
                float x2 = Float.valueOf(coordinateValues[2]);
                float y2 = Float.valueOf(coordinateValues[3]);

                int[] pages = new int[totalPages];
                int[] page = new int[1];
                
                int[] multipages = null;
                String[] pageLevel = pagelevelselection.split(",");
                multipages = new int[pageLevel.length];
          
                // Keywords are compared ignoring case; any other value is read below as a comma
                // list of page numbers.
                if(pagelevelselection.equalsIgnoreCase("first"))
                {
                    pages[0] = 1;
                    page[0] = pages[0];
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), page, Base64.encodeBase64String(signnamebytes));

                }
                else if(pagelevelselection.equalsIgnoreCase("last"))
                {
                    pages[0] = totalPages;
                    page[0] = pages[0];
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), page, Base64.encodeBase64String(signnamebytes));
                }
                else if(pagelevelselection.equalsIgnoreCase("all"))
                {
                    // For 3 pages this fills [1, 2, 3], so the field sits on page 1 and pages 2
                    // and 3 get copies of its appearance.
                    for(int k=0;k<totalPages;k++)
                    {
                        pages[k] = k+1;
                    }
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), pages, Base64.encodeBase64String(signnamebytes));

                }
                else if(pagelevelselection.equalsIgnoreCase("even"))
                {
                    // A document without a second page has no even page to sign.
                    if(totalPages < 2)
                    {
                        System.out.println("invalid page no");
                        throw new DocumentException("invalid page no");
                    }
                    // Holds exactly totalPages / 2 entries; for 5 pages that is 2, filled with 2
                    // and 4.
                    int[] evenpages = new int[totalPages/2];
                    System.out.println("total pages: " + totalPages);
                    int k=0;
                    for(int l=1;l<=totalPages;l++)
                    {
                      if(l%2==0)
                      {
                          evenpages[k] = l;
                          System.out.println("k:"+k);
                          k++;
                          System.out.println("page to sign: " + pages[k]);
                      }
                      
                    }
                    System.out.println("pages:"+pages);
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), evenpages, Base64.encodeBase64String(signnamebytes));
                }
                 else if(pagelevelselection.equalsIgnoreCase("odd"))
                {
                     for(int l=1;l<=totalPages;l++)
                    {
                      if(l%2!=0)
                      {
                          pagesList.add(l);
                      }
                    }
                     // The list is needed because the odd count is (totalPages + 1) / 2; for
                     // example, 5 pages give [1, 3, 5] and 1 page gives [1].
                     int[] oddpages = new int[pagesList.size()];
                    for(int k=0;k<pagesList.size();k++)
                    {
                        oddpages[k] = pagesList.get(k);
                    }
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), oddpages, Base64.encodeBase64String(signnamebytes));

                }
                else{
                    // Each token must be a plain integer, since Integer.valueOf rejects spaces, so
                    // "2,5" works but "2, 5" throws NumberFormatException; the field goes on the
                    // first number listed.
                    for(int k=0;k<pageLevel.length;k++)
                    {
                        System.out.println("page " + pageLevel[k]);
                        multipages[k] =Integer.valueOf(pageLevel[k]);

                    }
                    setVisibleSignature(stp, sap, new Rectangle(x1, y1, x2, y2), multipages, Base64.encodeBase64String(signnamebytes));
                }




            }            
        }

        // A cosignature stays an approval signature, while a first signature certifies the
        // document with no changes allowed, which any further signature would break.
        if(Cosign)
        {
          sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
        }
        else{
          sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }

        try {
            // Closing computes the signature and writes the signed file to os, so every appearance
            // and certification setting must be made before this call.
            stp.close();
        } catch (DocumentException ex) {
           ex.printStackTrace();
           throw ex;
        } catch (IOException ex) {
           ex.printStackTrace();
           throw ex;
        }

     }

     /**
      * Sets the signature field on the first of the pages and draws the same appearance on each
      * other page of the array, at the rectangle's lower left corner.
      */
     private static void setVisibleSignature(PdfStamper stp, PdfSignatureAppearance sap, Rectangle rect, int[] pages, String fieldName) {
        // pages must hold at least one entry, and only pages[0] gets the real signature field
        // named fieldName.
        sap.setVisibleSignature(rect, pages[0], fieldName);
        try {
            // The template is built from what sap holds now, so reason, location, date and crypto
            // must already be set, as sign does.
            PdfTemplate appearance = sap.getAppearance();
            for (int k = 1; k < pages.length; k++) {
                // Each further page gets a drawing of the template at the rectangle's lower-left
                // corner, so it shows at the same spot but is not a field.
                stp.getOverContent(pages[k]).addTemplate(appearance, rect.getLeft(), rect.getBottom());
            }
        } catch (DocumentException ex) {
            // A template failure is only printed; the field on the first page is still kept.
            ex.printStackTrace();
        }
     }
}
