/*
 * Presents a modal Swing dialog that lists signing certificates, signs the request's data with the
 * one the user picks, and reports the outcome through the shared WebsignerResponse. The
 * constructor copies the request fields, builds the form, then on Windows loads certificates from
 * WindowsStore, or elsewhere asks for a token password through linux() and loads LinuxStore. The
 * user then drives everything from the dialog's buttons. The Sign handler takes the selected
 * alias's KeystoreEntry, runs PDFSignatureGenerator, writes the decoded result to a file, fills
 * the response, and logs out of the token provider. Cancel and window close go through a
 * confirmation and set the final status to canceled.
 */
package ralremex.sign;

import emascertviewer.CertViewer;

import ralremex.WebsignerRequest;
import ralremex.WebsignerResponse;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.AuthProvider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Because the dialog is modal, each setVisible(true) call blocks until a handler hides or disposes
 * it, so the caller can read the response once the constructor returns.
 */
public class Websigner extends JDialog {

    /**
     * Data handed to PDFSignatureGenerator, taken from the request's getTbs. Null or the marker
     * "errorreadingfile" makes the Sign button refuse to sign.
     */
    private String toBeSignedData;
    /**
     * Generator result: Base64 of the signed output, or text beginning with "Error" when signing
     * or writing failed. The response's signature receives it either way.
     */
    private String signedPdfBase64;
    private WebsignerRequest websignerRequest;
    private WebsignerResponse websignerResponse;
    private P12Store p12Store;
    private WindowsStore windowsStore;
    /**
     * Holds the certificate viewer opened by viewCertificateActionPerformed so its close listener
     * can hide it.
     */
    CertViewer me = null;
    /**
     * Only compared with "5" in the constructor; that value clears toBeSignedData.
     */
    String pdfOutputFile;
    /**
     * Path the decoded signed bytes are written to, taken from the request's getToBeDisplayed.
     */
    String kvatPDFFileName;
    String tinNumber = null;
    String panNumberDSC = null;
    String applicationNumber = null;
    /**
     * System "os.name" value. A "Windows" prefix selects WindowsStore; anything else selects
     * LinuxStore and the password prompt.
     */
    String osName = null;
    /**
     * Created by linux(). The Sign and View handlers index its alias list by table row, and Cancel
     * and close log out of its init provider.
     */
    private LinuxStore linuxStore;
    /**
     * Cleared at the start of linux(). The Sign handler declares a local of the same name, which
     * hides this field there.
     */
    KeystoreEntry keystoreEntry = null;
    PKCS11 pkcs11session = null;
    long sessionvalue;
    /**
     * Set to true when the password prompt is canceled or a wrong-password retry is declined, so
     * the constructor skips showing the dialog.
     */
    boolean statuscheck = false;
    /**
     * Page number, reason, location and the co-sign flag are passed unchanged to
     * PDFSignatureGenerator.
     */
    String pageNo;
    boolean Cosign;
    String reason;
    String location;

    /**
     * The order matters. The request is copied first, the look and feel is set before
     * initComponents so the components pick it up, and the listeners and store loading come last
     * because they use the built table. On Windows the constructor returns without showing the
     * dialog if the store fails to init or yields no aliases.
     */
    public Websigner(WebsignerRequest request, WebsignerResponse response) {
        this.websignerRequest = request;
        this.websignerResponse = response;
        this.toBeSignedData = request.getTbs();
        this.pdfOutputFile = request.getPdfOutputFile();
        this.kvatPDFFileName = request.getToBeDisplayed();
        this.pageNo = request.getPageNo();
        this.location = request.getLocation();
        this.reason = request.getReason();
        // Making the dialog modal is what lets setVisible(true) below block until Sign, Cancel or
        // close hides it.
        this.setModal(true);
        this.osName = System.getProperty("os.name");

        // The Windows look and feel is applied only on Windows. A failure is only logged, and the
        // default look and feel stays.
        if (osName.startsWith("Windows")) {

            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        initComponents();
        // "start" is the status left in place if the dialog is dismissed without reaching a path
        // that sets canceled or failed.
        this.websignerResponse.setFinalStatus("start");
        Cosign = request.isCosign();

        String stat = "success";
        if (stat.equalsIgnoreCase("success")) {

            // Closing the window does nothing by itself. The listener below routes it through
            // close(), which asks for confirmation and decides whether to dispose.
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent windowEvent) {
                    Websigner.this.close();
                }
            });

            // The icon is set only when the class loader finds the resource; otherwise the default
            // icon stays.
            URL url = Util.class.getClassLoader().getResource("images/");

            if (url != null) {
                Image img = Toolkit.getDefaultToolkit().getImage(url);
                this.setIconImage(img);
            }
            // Case-insensitive, so "5" is the only matching value. The cleared data makes a later
            // Sign click show "Please select valid PDF file." instead of signing.
            if (pdfOutputFile.equalsIgnoreCase("5")) {

                toBeSignedData = null;
            }
            if (osName.startsWith("Windows")) {
                this.windowsStore = new WindowsStore();
                // A null result means the store could not be read. The table then shows the
                // failure message, and the constructor returns without making the dialog visible.
                String initStatus = windowsStore.init(null, null);
                if (initStatus == null) {

                    this.jTableWindows.setModel(Util.getMessageDefaultTableModel("Failed to fetch digital certificates from the store.", ""));
                    return;
                }
                String type = this.websignerRequest.getCertificateType();
                System.out.println("Certificate type - " + type);

                TableEntriesBean tableEntries = null;

                // The four-argument overload adds the certificate class filter only when the
                // request supplies one. Both calls pass the expiry check flag, the issuer-name
                // regex and the certificate type.
                if (this.websignerRequest.getCertificateClass() == null) {
                    tableEntries = windowsStore.getTableEntries(this.websignerRequest.isEnableExpiryCheck(), this.websignerRequest.getRegexFilterIssuerName(), this.websignerRequest.getCertificateType());
                } else {

                    tableEntries = windowsStore.getTableEntries(this.websignerRequest.isEnableExpiryCheck(), this.websignerRequest.getRegexFilterIssuerName(), this.websignerRequest.getCertificateType(), this.websignerRequest.getCertificateClass());

                }
                // The dialog is shown only when at least one alias survived the filters. Otherwise
                // it is disposed unseen and the final status stays "start".
                if (tableEntries != null && tableEntries.getAliases().size() > 0) {
                    this.jTableWindows.setModel(tableEntries.getTableModel());
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    // Centers the dialog using one third of its size rather than half, which
                    // shifts it slightly right and down. With a 1920x1080 screen and a 540x300
                    // dialog, x = 960 - 180 = 780 and y = 540 - 100 = 440. This relies on pack()
                    // in initComponents having already sized the dialog.
                    this.setLocation(screenSize.width / 2 - this.getWidth() / 3, screenSize.height / 2 - this.getHeight() / 3);
                    // Blocks here until a button handler or close() hides the modal dialog.
                    this.setVisible(true);

                } else {

                    this.dispose();
                }
            } else {
                System.out.println("entering to linux");
                // linux() prompts for the token password and fills the table before the dialog
                // appears.
                linux();
                // When the user canceled the prompt or declined to retry, the dialog is never
                // shown and the status stays "canceled".
                if (!statuscheck) {
                    this.setVisible(true);
                }
            }

        } else {
            System.out.println("License error - " + stat);
        }
    }

    /**
     * Prompts for a token password, initialises LinuxStore with it and fills the table from the
     * store. It calls itself again for a retry after a wrong password or an empty entry, so each
     * retry runs the whole prompt again. The outer call's remaining steps still run after a
     * recursive call returns.
     */
    public void linux() {

        // Resetting to "start" means a "canceled" set by an earlier empty-password attempt is
        // overwritten when the prompt is retried.
        this.websignerResponse.setFinalStatus("start");
        // Clears any entry left by a previous attempt before a new LinuxStore is created.
        keystoreEntry = null;
        this.linuxStore = new LinuxStore();

        PasswordDialog pwd = new PasswordDialog(this, "Enter password if token is inserted");
        pwd.setVisible(true);
        char pass[] = pwd.getPassword();
        // OK with a non-null, non-empty password is the only path that opens the store. OK with an
        // empty array falls through to the last branch below.
        if (pwd.getSelectedOption().equalsIgnoreCase("OK") && (pass != null) && pass.length != 0) {
            statuscheck = false;
            String initStatus = linuxStore.init(pass);
            // A "load failed" status from LinuxStore is treated as a wrong password. Yes retries
            // through a recursive call, and No ends the attempt as canceled with statuscheck set.
            if (initStatus != null && initStatus.contains("load failed")) {
                int result = JOptionPane.showConfirmDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    System.out.println("again calling linux");
                    // After the recursive call returns, this invocation goes on to the null check
                    // and table fill below with the status from its own failed attempt.
                    linux();
                } else if (result == JOptionPane.NO_OPTION) {
                    pwd.setVisible(false);
                    pwd.dispose();
                    statuscheck = true;
                    this.websignerResponse.setFinalStatus("canceled");
                    return;
                }
            }
            // A null init status leaves only a message row in the table and no aliases, so Sign
            // and View Certificate both report that no valid row is selected.
            if (initStatus == null) {
                System.out.println("Windows Store init failed");
                this.jTableWindows.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
                return;
            }
            System.out.println("reaching tableEntries");
            // Only the expiry flag and the issuer regex filter the LinuxStore entries; the type
            // argument is null.
            TableEntriesBean tableEntries = linuxStore.getTableEntries(this.websignerRequest.isEnableExpiryCheck(), this.websignerRequest.getRegexFilterIssuerName(), null);
            if (tableEntries != null) {
                this.jTableWindows.setModel(tableEntries.getTableModel());
            } else {
                this.jTableWindows.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
            }
        } else if (pwd.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            this.websignerResponse.setFinalStatus("canceled");
            pwd.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password prompt canceled.");
        } else if (pwd.getSelectedOption().equalsIgnoreCase("OK") && pass.length == 0) {
            this.websignerResponse.setFinalStatus("canceled");
            pwd.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty.");
            System.out.println("again calling linux");
            linux();
        }
    }

    public void setWebsignerRequest(WebsignerRequest websignerRequest) {
        this.websignerRequest = websignerRequest;
    }

    public void setWebsignerResponse(WebsignerResponse websignerResponse) {
        this.websignerResponse = websignerResponse;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        choice1 = new java.awt.Choice();
        checkbox1 = new java.awt.Checkbox();
        jTabbedPane = new javax.swing.JTabbedPane();
        jLayeredPaneWindows = new javax.swing.JLayeredPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTableWindows = new javax.swing.JTable();
        viewCertificate = new javax.swing.JButton();
        jButtonSign = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jPanelLogo = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        label1 = new java.awt.Label();

        checkbox1.setLabel("checkbox1");

        setResizable(false);

        jTabbedPane.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        jTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPaneStateChanged(evt);
            }
        });

        jTableWindows.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        jTableWindows.setFocusable(false);
        jTableWindows.setRowHeight(20);
        // Single row selection is kept because each handler turns the one selected row index
        // straight into an index of the store's alias list.
        jTableWindows.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // The table has no sorter, and column reordering is turned off too, so row i keeps
        // matching alias i of the store's list.
        jTableWindows.getTableHeader().setReorderingAllowed(false);
        jTableWindows.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableWindowsMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableWindowsMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTableWindowsMouseReleased(evt);
            }
        });
        jScrollPane3.setViewportView(jTableWindows);
        jTableWindows.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        jLayeredPaneWindows.add(jScrollPane3);
        // A JLayeredPane has no layout manager by default, so the scroll pane needs explicit
        // bounds to be visible.
        jScrollPane3.setBounds(0, 0, 500, 80);

        jTabbedPane.addTab("Certificate Store", jLayeredPaneWindows);

        viewCertificate.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        viewCertificate.setText("View Certificate");
        viewCertificate.setToolTipText("View Certificate Details");
        viewCertificate.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        viewCertificate.setFocusable(false);
        viewCertificate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewCertificateActionPerformed(evt);
            }
        });

        jButtonSign.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        jButtonSign.setText("Sign");
        jButtonSign.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jButtonSign.setFocusable(false);
        jButtonSign.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSignActionPerformed(evt);
            }
        });

        jButtonCancel.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        jButtonCancel.setText("Cancel");
        jButtonCancel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jButtonCancel.setFocusable(false);
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jPanelLogo.setBackground(new java.awt.Color(255, 255, 255));

        // getResource returns null when the image is missing from the classpath, and constructing
        // the ImageIcon then fails, so the image must ship with the classes.
        jLabel3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/ifms.jpg"))); // NOI18N

        org.jdesktop.layout.GroupLayout jPanelLogoLayout = new org.jdesktop.layout.GroupLayout(jPanelLogo);
        jPanelLogo.setLayout(jPanelLogoLayout);
        jPanelLogoLayout.setHorizontalGroup(
            jPanelLogoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelLogoLayout.createSequentialGroup()
                .add(jLabel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 110, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, Short.MAX_VALUE))
        );
        jPanelLogoLayout.setVerticalGroup(
            jPanelLogoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelLogoLayout.createSequentialGroup()
                .add(jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
                .addContainerGap())
        );

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 165, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 40, Short.MAX_VALUE)
        );

        label1.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        label1.setText("Powered By Sample Trust Co.");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jTabbedPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 507, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(14, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(viewCertificate)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 89, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(18, 18, 18)
                                .add(jButtonCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 86, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(17, 17, 17))
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(label1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())))))
            .add(jPanelLogo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanelLogo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jTabbedPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 111, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(viewCertificate))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jButtonCancel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(label1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            )
        );
        // pack() sizes the dialog here so the constructor's centering has a real width and height
        // to work with.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Resolves the selected row to an alias and a KeystoreEntry, validates the data and the entry,
     * extracts certificate details, signs, writes the decoded result to kvatPDFFileName, fills the
     * response, and logs out of the entry's provider. An exception during signing offers a retry.
     * Yes returns with the dialog still open, and No marks the response failed and hides the
     * dialog.
     */
    private void jButtonSignActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSignActionPerformed

        String alias = null;
        KeystoreEntry keystoreEntry = null;
        // JTabbedPane shows only the selected tab's component, so this holds while the single
        // "Certificate Store" tab is shown.
        if (jLayeredPaneWindows.isVisible()) {

            if (osName.startsWith("Windows")) {

                System.out.println("Windows Tab Selected");
                int selectedRow = this.jTableWindows.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected. That case and any row past
                // the alias list, such as a message-only table, both stop here with a prompt.
                if (selectedRow >= this.windowsStore.getAliasesList().size() || selectedRow < 0) {
                    System.out.println("Please select a valid certificate");
                    JOptionPane.showMessageDialog(this, "Please select the certificate");
                    return;
                }
                alias = this.windowsStore.getAliasesList().get(selectedRow);
                keystoreEntry = windowsStore.getKeyStoreEntry(alias, this);
            } else {

                System.out.println("Linux Tab Selected");
                int selectedRow = this.jTableWindows.getSelectedRow();
                if (selectedRow >= this.linuxStore.getAliasesList().size() || selectedRow < 0) {
                    System.out.println("Please select a valid certificate");
                    JOptionPane.showMessageDialog(this, "Please select the certificate");
                    return;
                }
                alias = this.linuxStore.getAliasesList().get(selectedRow);
                System.out.println("Alias:: " + alias);
                // LinuxStore takes a null first argument here, while the Windows store is asked
                // with the alias and the dialog only.
                keystoreEntry = linuxStore.getKeyStoreEntry(null, alias, this);

            }
        }

        // A null entry or one that is not ready stops the action with the same message, and the
        // dialog stays open for another choice.
        if (keystoreEntry == null) {
            JOptionPane.showMessageDialog(this, "Failed to fetch digital certificates from the store.");
            return;
        }
        if (!keystoreEntry.isReady())
        {
            JOptionPane.showMessageDialog(this, "Failed to fetch digital certificates from the store.");
            return;
        }

        if (toBeSignedData != null) {
            // Matched case-insensitively as a marker value placed in the data instead of a
            // payload.
            if (toBeSignedData.equalsIgnoreCase("errorreadingfile")) {
                JOptionPane.showMessageDialog(this, "Please select valid PDF file.");
                return;
            }
            String commonName = null;
            String serialNumber = null;
            String subjectDN = null;
            String expiryDate = null;
            String issuedDate = null;
            String issuerCommonName = null;
            String country = null;
            String email = null;
            String certificateClass = null;
            // Formats dates as two-digit day, abbreviated month name and four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

            if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {
                try {

                    X509Certificate cert = keystoreEntry.getCertificate();
                    // parsing the certificate
                    X509Name subjectName = new X509Name(cert.getSubjectDN().getName());
                    // Bouncy Castle's X509Name parses the subject DN string, and the first CN
                    // value is taken. A subject without a CN gives the text "Could not be
                    // retrieved", while missing issuer CN, country or email give null.
                    commonName = subjectName.getValues(X509Name.CN).size() > 0 ? subjectName.getValues(X509Name.CN).get(0).toString() : "Could not be retrieved";
                    serialNumber = cert.getSerialNumber().toString();
                    issuedDate = sdf.format(cert.getNotBefore());
                    expiryDate = sdf.format(cert.getNotAfter());
                    System.out.println(issuedDate + "subjectName" + expiryDate);
                    X509Name issuerX509Name = new X509Name(cert.getIssuerDN().getName());
                    issuerCommonName = issuerX509Name.getValues(X509Name.CN).size() > 0 ? issuerX509Name.getValues(X509Name.CN).get(0).toString() : null;
                    country = subjectName.getValues(X509Name.C).size() > 0 ? subjectName.getValues(X509Name.C).get(0).toString() : null;

                    email = subjectName.getValues(X509Name.E).size() > 0 ? subjectName.getValues(X509Name.E).get(0).toString() : null;
                    // This is the runtime class name of the certificate object, prefixed with
                    // "class ", and not any field read from the certificate.
                    certificateClass = cert.getClass().toString();

                    subjectDN = cert.getSubjectDN().toString();

                    System.out.println("Sign  type ::" + this.websignerRequest.getSignType());

                    // The generator receives the alias, the data to sign, the key entry and the
                    // page, reason, location and co-sign settings. It returns a Base64 string or a
                    // string starting with "Error".
                    PDFSignatureGenerator signatureGenerator = new PDFSignatureGenerator(alias, toBeSignedData, keystoreEntry, reason, location, Cosign, pageNo);
                    signedPdfBase64 = signatureGenerator.generator();
                    System.out.println("pkcs7Base64Encoded length " + signedPdfBase64.length());

                    FileOutputStream fos = null;

                    try {
                        // Only a non-error result is decoded and written. An error string skips
                        // the write but still goes into the response below.
                        if (!signedPdfBase64.startsWith("Error")) {

                            byte[] signedPDF = Base64.decodeBase64(signedPdfBase64);
                            // The file at kvatPDFFileName is created or overwritten with the
                            // decoded bytes.
                            fos = new FileOutputStream(new File(kvatPDFFileName));
                            fos.write(signedPDF);
                            fos.close();
                        }

                    } catch (Exception ex) {
                        System.out.println("Error - " + ex.getLocalizedMessage());
                        // A write failure does not abort. It turns the result into "Error - ..."
                        // text, which later sets the final status to failed.
                        signedPdfBase64 = "Error - " + ex.getLocalizedMessage();
                    }

                    // All certificate details and the signature string are copied into the
                    // response whether signing succeeded or produced an error string.
                    websignerResponse.setCertificateClass(certificateClass);
                    websignerResponse.setCommonName(commonName);

                    websignerResponse.setCountry(country);
                    websignerResponse.setEmail(email);
                    websignerResponse.setExpiryDate(expiryDate);
                    websignerResponse.setIssuedDate(issuedDate);
                    websignerResponse.setIssuerCommonName(issuerCommonName);
                    websignerResponse.setSerialNumber(serialNumber);
                    websignerResponse.setSignature(signedPdfBase64);
                    websignerResponse.setSubjectDN(subjectDN);

                } catch (Exception e) {
                    System.out.println("Error " + e);
                    // Yes returns with the dialog open so the user can pick a certificate and sign
                    // again. No marks the response failed and hides the dialog, which lets the
                    // constructor return.
                    int result = JOptionPane.showConfirmDialog(this, "Signature cancelled/failed. Do you want to try again ?", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (result == JOptionPane.YES_OPTION) {
                        return;
                    } else {
                        websignerResponse.setFinalStatus("failed");
                        setVisible(false);
                        return;
                    }

                }
            }

            // A null or blank signature string, for example from an exception before signing,
            // takes the "Digital signing operation failed" branch.
            if (signedPdfBase64 != null && signedPdfBase64.trim().length() != 0) {
                if (websignerResponse == null) {
                    System.out.println("WebsignerRespnose is null");
                    JOptionPane.showMessageDialog(this, "WebsignerRespnose is null");
                    return;
                }

                if (signedPdfBase64 != null) {
                    websignerResponse.setSignature(signedPdfBase64);
                }
                // log out of the token and unregister its provider
                try {
                    System.out.println("Trying to terminate " + keystoreEntry.getProvider());
                    // The provider is cast to AuthProvider so the token session can be logged out.
                    // A provider that is not an AuthProvider throws ClassCastException, which the
                    // outer catch logs.
                    AuthProvider ap = (AuthProvider) keystoreEntry.getProvider();
                    try {
                        ap.logout();
                        // Removing the provider by name means the next signing run registers and
                        // logs in to a fresh provider instead of reusing this session.
                        Security.removeProvider(keystoreEntry.getProvider().getName());
                        System.out.println("Terminated the provider");
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }
                } catch (Exception ex) {
                    System.out.println("Error - " + ex.getLocalizedMessage());
                }

                if (this.websignerResponse.getApplet() != null) {
                    if (!signedPdfBase64.startsWith("Error")) {

                    }
                }
                // An error result marks the response failed. Otherwise the final status keeps its
                // existing value.
                if (signedPdfBase64.startsWith("Error")) {
                    this.websignerResponse.setFinalStatus("failed");
                }
                // Hiding the modal dialog releases the constructor's blocked setVisible(true)
                // call.
                this.setVisible(false);

            } else {
                JOptionPane.showMessageDialog(this, "Digital signing operation failed");
                this.websignerResponse.setFinalStatus("failed");
            }
        } else {
            // Reached when the data is null, for example after the "5" output setting cleared it
            // in the constructor.
            JOptionPane.showMessageDialog(this, "Please select valid PDF file.");
        }
    }//GEN-LAST:event_jButtonSignActionPerformed

    /**
     * Asks for confirmation. On Yes with an applet reference in the response, it logs out of the
     * LinuxStore init provider, removes that provider, disposes the dialog and sets the status to
     * canceled. Errors during logout are only printed.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        int result = JOptionPane.showConfirmDialog(this,
                "Do you want to exit from Web Signer?",
                "Cancel",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            if (this.websignerResponse == null) {
                System.out.println("WebsignerRespnose is null");
                return;
            }

            // Logout, disposal and the canceled status all happen only when the response carries
            // an applet reference.
            if (this.websignerResponse.getApplet() != null) {
                try {
                    System.out.println("Trying to terminate " + linuxStore.getInitProvider());
                    AuthProvider ap = (AuthProvider) linuxStore.getInitProvider();
                    try {
                        ap.logout();
                        Security.removeProvider(linuxStore.getInitProvider().getName());
                        System.out.println("Terminated the provider");
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }
                } catch (Exception ex) {
                    System.out.println("Error - " + ex.getLocalizedMessage());
                }

                this.setVisible(false);
                this.dispose();
                // The status is set after dispose. This still works because a disposed modal
                // dialog has already released the constructor's blocked call, and the caller reads
                // the response afterwards.
                this.websignerResponse.setFinalStatus("canceled");
            }
        }
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Accepts directories, so the user can navigate, and files ending in .p12, .P12, .pfx or .PFX.
     * A mixed-case name such as "key.Pfx" is rejected because each check is case-sensitive.
     */
    private static class P12Filter extends FileFilter {

        @Override
        public boolean accept(File f) {

            return f.getName().endsWith(".p12") || f.getName().endsWith(".P12") || f.getName().endsWith(".pfx") || f.getName().endsWith(".PFX") || f.isDirectory();
        }

        @Override
        public String getDescription() {
            return "P12/PFX Files";
        }
    }

    private void jTabbedPaneStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneStateChanged
    }//GEN-LAST:event_jTabbedPaneStateChanged

    /**
     * Opens a certificate viewer for the selected row, using the same row-to-alias mapping as the
     * Sign handler and the same OS-based store choice. Any exception, such as a failed cast or
     * store error, is logged, and the dialog stays open.
     */
    private void viewCertificateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewCertificateActionPerformed
        String alias = null;
        if (jLayeredPaneWindows.isVisible()) {

            System.out.println("Windows Tab Selected VVVV");
            boolean windows = osName.startsWith("Windows");
            // The alias list comes from the store chosen by os.name, so the row index here maps to
            // the same list the table was filled from.
            List<String> aliases = windows ? this.windowsStore.getAliasesList() : this.linuxStore.getAliasesList();
            int selectedRow = this.jTableWindows.getSelectedRow();
            // The same row validity check as signing: -1 or a row past the alias list prompts the
            // user and stops.
            if (selectedRow >= aliases.size() || selectedRow < 0) {
                System.out.println("Please select a certificate");
                JOptionPane.showMessageDialog(this, "Please select the certificate");
                return;
            }
            alias = aliases.get(selectedRow);
            System.out.println("Alias:: " + alias);

            Certificate certificate = null;
            try {

                System.out.println("certificate getting");

                certificate = windows ? windowsStore.getCertificate(alias) : linuxStore.getCertificate(alias);

                if (certificate != null) {

                    // The cast assumes an X.509 certificate. Any other type throws
                    // ClassCastException, which the catch below logs.
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    System.out.println("certificate" + x509Certificate.getIssuerDN());
                    // The viewer is created with no parent and kept in the field so the anonymous
                    // close listener can reach it.
                    me = new CertViewer(null, x509Certificate);
                    // Closing the viewer only hides it. The next View Certificate click replaces
                    // the field with a new viewer.
                    me.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            me.setVisible(false);
                        }
                    });
                    me.setVisible(true);

                }
            } catch (Exception ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_viewCertificateActionPerformed

    private void jTableWindowsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMouseClicked
    }//GEN-LAST:event_jTableWindowsMouseClicked

    private void jTableWindowsMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMouseReleased
    }//GEN-LAST:event_jTableWindowsMouseReleased

    private void jTableWindowsMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMousePressed
    }//GEN-LAST:event_jTableWindowsMousePressed

    /**
     * Window-close counterpart of the Cancel button, reached through the listener set up in the
     * constructor. It has the same confirmation, the same applet-dependent logout of the
     * LinuxStore init provider, and the same canceled status.
     */
    public void close() {

        int result = JOptionPane.showConfirmDialog(this,
                "Do you want to exit from Web Signer?",
                "Cancel",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            if (this.websignerResponse == null) {
                System.out.println("WebsignerRespnose is null");
                return;
            }

            // Without an applet reference in the response, confirming Yes leaves the dialog open
            // and the status unchanged.
            if (this.websignerResponse.getApplet() != null) {
                try {
                    System.out.println("Trying to terminate " + linuxStore.getInitProvider());
                    AuthProvider ap = (AuthProvider) linuxStore.getInitProvider();
                    try {
                        ap.logout();
                        Security.removeProvider(linuxStore.getInitProvider().getName());
                        System.out.println("Terminated the provider");
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }
                } catch (Exception ex) {
                    System.out.println("Error - " + ex.getLocalizedMessage());
                }

                this.setVisible(false);
                this.dispose();
                this.websignerResponse.setFinalStatus("canceled");
            }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private java.awt.Checkbox checkbox1;
    private java.awt.Choice choice1;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonSign;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLayeredPane jLayeredPaneWindows;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelLogo;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JTable jTableWindows;
    private java.awt.Label label1;
    private javax.swing.JButton viewCertificate;
    // End of variables declaration//GEN-END:variables

    public static void main(String args[]) {
    }

}
