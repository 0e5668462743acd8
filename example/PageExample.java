import ralremex.WebsignerAppletPdf;

/**
 * Plays the web page's part, which the browser's Java plug-in and the page's JavaScript had:
 * creates the applet, calls open(...) with the eleven arguments given on the command line, prints
 * what every getter answers, then exits.
 * Arguments: tbs action outputFile signType coordinate pageNo enableExpiryCheck
 * regexFilterIssuerName certificateType certClass cosign
 */
public class PageExample {

    public static void main(String[] args) {
        WebsignerAppletPdf applet = new WebsignerAppletPdf();
        applet.init();
        applet.open(args[0], args[1], args[2], args[3], args[4], args[5], Boolean.parseBoolean(args[6]),
                args[7], args[8], args[9], Boolean.parseBoolean(args[10]));
        System.out.println("finalStatus: " + applet.getfinalStatus());
        System.out.println("generatedSignature: " + applet.getGeneratedSignature().length() + " Base64 characters");
        System.out.println("commonName: " + applet.getCommonName());
        System.out.println("serialNumber: " + applet.getSerialNumber());
        System.out.println("subjectDN: " + applet.getSubjectDN());
        System.out.println("expiryDate: " + applet.getExpiryDate());
        System.out.println("issuedDate: " + applet.getIssuedDate());
        System.out.println("issuerCommonName: " + applet.getIssuerCommonName());
        System.out.println("country: " + applet.getCountry());
        System.out.println("email: " + applet.getEmail());
        System.out.println("certificateClass: " + applet.getCertificateClass());
        System.out.println("panNumber: " + applet.getPanNumber());
        System.exit(0);
    }
}
