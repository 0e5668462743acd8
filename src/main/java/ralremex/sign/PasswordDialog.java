/*
 * Shows a modal Swing password prompt with a field and OK and Cancel buttons at fixed positions.
 * The constructor builds the widgets through initComponents, then wires all three components to
 * this object's actionPerformed and to one shared key listener. A button click, Escape, Enter on a
 * focused button or the window close box stores the choice in selectedOption and hides the dialog,
 * so a caller blocked in setVisible(true) resumes and can then read getSelectedOption and
 * getPassword.
 */
package ralremex.sign;

import ralremex.WebsignerAppletPdf;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Modal password prompt. selectedOption ends up OPTION_OK or OPTION_CANCEL; closing the window
 * counts as OPTION_CANCEL.
 */
public class PasswordDialog extends JDialog
        implements ActionListener {

    /**
     * Used both as the buttons' action commands and as the values stored in selectedOption.
     */
    public static final String OPTION_OK = "OK";
    public static final String OPTION_CANCEL = "CANCEL";
    char[] password;
    String selectedOption;

    public String getSelectedOption() {
        return selectedOption;
    }

    /**
     * Reads the field itself rather than the password member, and Swing returns a new array on
     * each call, so the caller may clear it after use.
     */
    public char[] getPassword() {
        return jPasswordField.getPassword();
    }

    /** Creates new form PasswordDialog */
    public PasswordDialog(JDialog parentFrame, String message) {
        // The true argument makes the dialog modal, and the message becomes its title.
        super(parentFrame, message, true);
        initComponents();
        // With the null layout set in initComponents, this fixed size must hold the hand-placed
        // bounds, whose right edges end at x = 270.
        setSize(328, 140);
        this.setLocationRelativeTo(parentFrame);
        password = null;
        // Closing from the window frame counts as Cancel.
        addWindowListener(new WindowAdapter() {

            // Only records the choice; JDialog's default close operation then hides the window.
            public void windowClosing(WindowEvent we) {
                selectedOption = OPTION_CANCEL;
            }
        });


        // A click on OK reaches both this actionPerformed and the initComponents listener, which
        // copies the field into password.
        jButtonOK.setActionCommand(OPTION_OK);
        jButtonOK.addActionListener(this);
        jButtonOK.addKeyListener(keyListener);
        // A Cancel click reaches both this actionPerformed and the initComponents listener, which
        // also disposes the dialog and creates a WebsignerAppletPdf.
        jButtonCancel.setActionCommand(OPTION_CANCEL);
        jButtonCancel.addActionListener(this);
        jButtonCancel.addKeyListener(keyListener);
        // Enter in the field fires this command, which actionPerformed matches to neither option,
        // so the dialog stays open.
        jPasswordField.setActionCommand("PASSWORD");
        jPasswordField.addActionListener(this);
        jPasswordField.addKeyListener(keyListener);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jLabelPassword = new javax.swing.JLabel();
        jPasswordField = new javax.swing.JPasswordField();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        getContentPane().setLayout(null);

        jLabelPassword.setFont(new java.awt.Font("Tahoma", Font.BOLD, 10));
        jLabelPassword.setText("Enter Password");
        getContentPane().add(jLabelPassword);
        jLabelPassword.setBounds(10, 30, 79, 20);

        getContentPane().add(jPasswordField);
        jPasswordField.setBounds(100, 30, 170, 20);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonOK);
        jButtonOK.setBounds(97, 60, 70, 23);

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonCancel);
        jButtonCancel.setBounds(190, 60, 80, 23);

    }

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        password = jPasswordField.getPassword();
}

    /**
     * Runs only for an action event from the Cancel button; Escape and Enter go through the key
     * listener, which hides the dialog without disposing it.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
        new WebsignerAppletPdf();
}

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(OPTION_OK)) {
            System.out.println("ok clicked");
            selectedOption = OPTION_OK;
            setVisible(false);
        } else if (cmd.equals(OPTION_CANCEL)) {
            System.out.println("cancel clicked");
            selectedOption = OPTION_CANCEL;
            setVisible(false);
        }
    }
    /**
     * Initialised as a field, which runs before the constructor body, so it is already set when
     * the constructor registers it.
     */
    KeyListener keyListener = new KeyAdapter() {

        public void keyPressed(KeyEvent e) {
            // Escape from any of the three components cancels, while Enter cancels only when the
            // Cancel button has focus.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE || (e.getSource() == jButtonCancel && e.getKeyCode() == KeyEvent.VK_ENTER)) {

                selectedOption = OPTION_CANCEL;
                setVisible(false);
            }
            // Enter on OK records OK without running jButtonOKActionPerformed, so the password
            // member stays unset and the caller must use getPassword.
            if (e.getSource() == jButtonOK && e.getKeyCode() == KeyEvent.VK_ENTER) {

                selectedOption = OPTION_OK;
                setVisible(false);
            }
        }
    };

    public void passwordcheck() {
        System.out.println("inside password check");
        jPasswordField.repaint();
    }
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelPassword;
    private javax.swing.JPasswordField jPasswordField;
}
