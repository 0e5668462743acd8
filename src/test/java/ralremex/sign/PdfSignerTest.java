package ralremex.sign;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;

import org.junit.Test;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import ralremex.Certs;
import ralremex.Pdfs;
import ralremex.WebsignerResponse;

/** Where PdfSigner puts the signature, and whether it certifies. */
public class PdfSignerTest {

    static byte[] sign(int pages, String selection, boolean cosign) throws Exception {
        WebsignerResponse.setCoordinate("100,100,200,160");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Certificate[] chain = {Certs.cert("Signer", "CA", Certs.DSC)};
        PdfSigner.sign(new ByteArrayInputStream(Pdfs.make(pages)), out, Certs.KEYS.getPrivate(), chain, null, true,
                new Rectangle(100, 100, 200, 160), new int[1], "", "", selection, null, cosign);
        return out.toByteArray();
    }

    static String boxes(int pages, String selection) throws Exception {
        PdfReader reader = new PdfReader(sign(pages, selection, true));
        Pdfs.verify(reader);
        return Pdfs.boxPages(reader).toString();
    }

    @Test
    public void pageSelectionsPutTheBoxOnThosePages() throws Exception {
        assertEquals("[1]", boxes(5, "first"));
        assertEquals("[5]", boxes(5, "LAST"));
        assertEquals("[1, 2, 3, 4, 5]", boxes(5, "all"));
        assertEquals("[2, 4]", boxes(5, "even"));
        assertEquals("[1, 3, 5]", boxes(5, "odd"));
        assertEquals("[2, 5]", boxes(5, "2,5"));
        assertEquals("[1, 2, 3, 4, 5]", boxes(5, ""));
        assertEquals("[1]", boxes(1, "odd"));
    }

    @Test
    public void evenOnAOnePageDocumentWritesNothing() throws Exception {
        assertEquals(0, sign(1, "even", true).length);
    }

    @Test(expected = RuntimeException.class)
    public void aPagePastTheEndFails() throws Exception {
        sign(2, "3", true);
    }

    @Test
    public void cosignLeavesTheDocumentOpenAndOtherwiseItIsCertified() throws Exception {
        assertEquals(PdfSignatureAppearance.NOT_CERTIFIED, new PdfReader(sign(1, "first", true)).getCertificationLevel());
        PdfReader certified = new PdfReader(sign(1, "first", false));
        Pdfs.verify(certified);
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, certified.getCertificationLevel());
    }
}
