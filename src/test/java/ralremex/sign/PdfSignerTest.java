/*
 * Tests PdfSigner.sign and PDFSignatureGenerator by signing PDFs built in memory with Pdfs.make
 * and reading the results back with iText's PdfReader. Each signing uses the same test key, a
 * one-certificate chain and the box 100,100 to 200,160, and sets the static WebsignerResponse
 * coordinate to that box first. The tests then check which pages carry the box, which exceptions
 * reach the caller, whether the result is certified, and the reason and location stored in the
 * signature.
 */
package ralremex.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfWriter;

import ralremex.Certs;
import ralremex.Pdfs;
import ralremex.WebsignerResponse;

/** Where PdfSigner puts the signature, and whether it certifies. */
public class PdfSignerTest {

    /**
     * Signs a new document with the given page count and returns the signed bytes. With cosign
     * false, the signer certifies the document, as the certification test shows.
     */
    static byte[] sign(int pages, String selection, boolean cosign) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sign(Pdfs.make(pages), out, selection, cosign);
        return out.toByteArray();
    }

    static void sign(byte[] pdf, OutputStream out, String selection, boolean cosign) throws Exception {
        // The static coordinate is set on every call, to the same corners as the Rectangle passed
        // below, so no test depends on a value that another test left behind.
        WebsignerResponse.setCoordinate("100,100,200,160");
        Certificate[] chain = {Certs.cert("Signer", "CA", Certs.DSC)};
        // Every test passes these literal arguments unchanged. Only the input, the output stream,
        // the page selection and cosign vary.
        PdfSigner.sign(new ByteArrayInputStream(pdf), out, Certs.KEYS.getPrivate(), chain, null, true,
                new Rectangle(100, 100, 200, 160), new int[1], "", "", selection, null, cosign);
    }

    /**
     * Any exception that is an instance of expected passes, subclasses included. fail() throws an
     * AssertionError, an Error that this catch does not take, so a signing that succeeds still
     * fails the test.
     */
    static void assertSigningFails(Class<? extends Exception> expected, byte[] pdf, OutputStream out) throws Exception {
        try {
            sign(pdf, out, "first", true);
            fail("signed without " + expected.getSimpleName());
        } catch (Exception ex) {
            assertTrue(ex.toString(), expected.isInstance(ex));
        }
    }

    /**
     * Returns the pages that carry the signature box as a string such as "[2, 4]", after
     * Pdfs.verify has checked the cosigned result.
     */
    static String boxes(int pages, String selection) throws Exception {
        PdfReader reader = new PdfReader(sign(pages, selection, true));
        Pdfs.verify(reader);
        return Pdfs.boxPages(reader).toString();
    }

    @Test
    public void pageSelectionsPutTheBoxOnThosePages() throws Exception {
        // On five pages: "LAST" shows that selection words ignore case, "2,5" is a comma list of
        // page numbers, and an empty selection acts like "all".
        assertEquals("[1]", boxes(5, "first"));
        assertEquals("[5]", boxes(5, "LAST"));
        assertEquals("[1, 2, 3, 4, 5]", boxes(5, "all"));
        assertEquals("[2, 4]", boxes(5, "even"));
        assertEquals("[1, 3, 5]", boxes(5, "odd"));
        assertEquals("[2, 5]", boxes(5, "2,5"));
        assertEquals("[1, 2, 3, 4, 5]", boxes(5, ""));
        assertEquals("[1]", boxes(1, "odd"));
    }

    @Test(expected = DocumentException.class)
    public void evenOnAOnePageDocumentFails() throws Exception {
        // On a one-page document, "even" selects no page, and the signer reports this as a
        // DocumentException.
        sign(1, "even", true);
    }

    @Test(expected = RuntimeException.class)
    public void aPagePastTheEndFails() throws Exception {
        // Page 3 of a two-page document is rejected with a RuntimeException; any subclass meets
        // the expected type.
        sign(2, "3", true);
    }

    @Test
    public void failuresInOpeningStampingAndClosingReachTheCaller() throws Exception {
        // Bytes that are not a PDF fail while opening.
        assertSigningFails(InvalidPdfException.class, "not a pdf".getBytes(), new ByteArrayOutputStream());
        ByteArrayOutputStream restricted = new ByteArrayOutputStream(); // opens without a password, changes need the owner's
        Document document = new Document();
        // Null user password, owner password "owner", printing as the only permission, 128-bit
        // standard encryption. Signing without the owner password fails with BadPasswordException.
        PdfWriter.getInstance(document, restricted).setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING,
                PdfWriter.STANDARD_ENCRYPTION_128);
        document.open();
        document.add(new Paragraph("Restricted"));
        document.close();
        assertSigningFails(BadPasswordException.class, restricted.toByteArray(), new ByteArrayOutputStream());
        // Every write to this stream throws, so the failure comes while writing the output, and
        // the IOException must reach the caller unwrapped.
        assertSigningFails(IOException.class, Pdfs.make(1), new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
    }

    @Test
    public void cosignLeavesTheDocumentOpenAndOtherwiseItIsCertified() throws Exception {
        // A cosignature leaves the document NOT_CERTIFIED. Without cosign, the document is
        // CERTIFIED_NO_CHANGES_ALLOWED and its signature still verifies.
        assertEquals(PdfSignatureAppearance.NOT_CERTIFIED, new PdfReader(sign(1, "first", true)).getCertificationLevel());
        PdfReader certified = new PdfReader(sign(1, "first", false));
        Pdfs.verify(certified);
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, certified.getCertificationLevel());
    }

    @Test
    public void theGeneratorSignsWithTheReasonAndLocationGiven() throws Exception {
        // The key is set on the entry separately from the one-certificate store it wraps.
        KeystoreEntry entry = new KeystoreEntry(Certs.store(Certs.cert("Signer", "CA", Certs.DSC)), "alias0");
        entry.setPrivateKey(Certs.KEYS.getPrivate());
        WebsignerResponse.setCoordinate("100,100,200,160");
        // The generator takes the PDF as hex text and returns the signed PDF Base64-encoded, which
        // is decoded before reading.
        String signed = new PDFSignatureGenerator("alias0", new String(Hex.encode(Pdfs.make(1))), entry, "Approved", "Delhi",
                true, "first").generator();
        PdfReader reader = new PdfReader(Base64.decodeBase64(signed));
        // Verifies the first signature field and reads its PKCS#7 data to check the reason and
        // location.
        PdfPKCS7 pkcs7 = reader.getAcroFields().verifySignature(reader.getAcroFields().getSignatureNames().get(0));
        assertEquals("Approved", pkcs7.getReason());
        assertEquals("Delhi", pkcs7.getLocation());
    }
}
