/*
 * Carries the settings for one signing request between the applet, the privileged action and the
 * Websigner. The constructor fixes tbs and three other values, and everything else goes through
 * setters. tbs has no setter, so WebsignerPrivilegedAction builds a new request to swap in the hex
 * content.
 */
package ralremex;

public class WebsignerRequest {

    /**
     * Raw input as given to open(), or hex text once WebsignerPrivilegedAction rebuilds the
     * request.
     */
    String tbs;
    /**
     * Holds the input-mode code when built by open(). After the rebuild it holds a derived output
     * path in mode 1, or still the code in other modes.
     */
    String pdfOutputFile;
    /**
     * Filled from open()'s outputFile argument, by constructor position.
     */
    String toBeDisplayed;
    String certificateType;
    String signType;
    String certificateClass;
    String pageNo;
    boolean Cosign;
    /**
     * Neither open() nor run() sets reason or location, so both stay null on those paths.
     */
    String reason;
    String location;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    public boolean isCosign() {
        return Cosign;
    }

    public void setCosign(boolean Cosign) {
        this.Cosign = Cosign;
    }

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String SignType) {
        this.signType = SignType;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getToBeDisplayed() {
        return toBeDisplayed;
    }

    public void setToBeDisplayed(String toBeDisplayed) {
        this.toBeDisplayed = toBeDisplayed;
    }

    public String getPdfOutputFile() {
        return pdfOutputFile;
    }

    public void setPdfOutputFile(String pdfOutputFile) {
        this.pdfOutputFile = pdfOutputFile;
    }

    // check signature expiry 
    boolean enableExpiryCheck;

    /**
     * Stays null unless open() received a non-blank value; run() copies it into the rebuilt
     * request as is.
     */
    String regexFilterIssuerName;

    public WebsignerRequest(String tbs, String pdfOutputFile, String toBeDisplayed, String signtype) {
        this.tbs = tbs;
        this.pdfOutputFile = pdfOutputFile;
        this.toBeDisplayed = toBeDisplayed;
        this.signType = signtype;
    }

    public String getTbs() {
        return tbs;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public void setEnableExpiryCheck(boolean enableExpiryCheck) {
        this.enableExpiryCheck = enableExpiryCheck;
    }

    public void setRegexFilterIssuerName(String regexFilterIssuerName) {
        this.regexFilterIssuerName = regexFilterIssuerName;
    }

}
