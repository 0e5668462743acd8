/*
 * Creates small PDFs with iText and inspects signed ones. make writes one paragraph per page, and
 * verify checks every signature and returns the signer of the newest. boxPages finds the pages
 * that carry an annotation or an XObject resource.
 */
package ralremex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

/** Makes PDFs for the tests and reads back what signing did to them. */
public class Pdfs {

    public static byte[] make(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            // iText ignores newPage on a page that is still empty, so make(2) gives exactly two
            // pages.
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    public static File file(File dir, int pages) throws Exception {
        File f = new File(dir, "doc" + pages + ".pdf");
        Files.write(f.toPath(), make(pages));
        return f;
    }

    /** Checks every signature validates and the last covers the whole file; returns the last signer. */
    public static X509Certificate verify(PdfReader reader) throws Exception {
        AcroFields fields = reader.getAcroFields();
        // Fails early with a clear message rather than a NullPointerException on last below.
        assertTrue("no signature", fields.getSignatureNames().size() > 0);
        PdfPKCS7 last = null;
        for (String name : fields.getSignatureNames()) {
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            assertTrue("signature " + name + " does not validate", pkcs7.verify());
            // Only the signature of the final revision must cover the whole file; earlier ones
            // cover only their own revision.
            if (fields.getRevision(name) == fields.getTotalRevisions()) {
                assertTrue("the last signature leaves part of the file out", fields.signatureCoversWholeDocument(name));
                last = pkcs7;
            }
        }
        return last.getSigningCertificate();
    }

    /** Pages holding the signature widget or a drawn copy of its appearance. */
    public static Set<Integer> boxPages(PdfReader reader) {
        // A TreeSet keeps the page numbers ascending, so toString gives forms like "[1, 2]" that
        // the tests compare as text.
        Set<Integer> pages = new TreeSet<Integer>();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            PdfDictionary page = reader.getPageN(p);
            PdfArray annots = page.getAsArray(PdfName.ANNOTS);
            PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
            // Any annotation, or any XObject dictionary, marks the page, whatever it holds.
            if ((annots != null && annots.size() > 0)
                    || (resources != null && resources.getAsDict(PdfName.XOBJECT) != null)) {
                pages.add(p);
            }
        }
        return pages;
    }
}
