/*
 * Runs a test's Script on a background thread. The thread finds the applet's windows by polling
 * Window.getWindows and works them through the Swing event thread, while the test thread sits
 * blocked in a modal dialog. The text of each answered message box is appended to messages in
 * order, and done joins the thread and returns that list. If the script throws, the failure is
 * saved and every window is hidden for five seconds, so the blocked test thread can return and
 * done can rethrow it.
 */
package ralremex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import ralremex.sign.PasswordDialog;
import ralremex.sign.Websigner;

/**
 * Answers the applet's dialogs the way a person would, from a thread of its own, while the test
 * thread is blocked in a modal dialog.
 */
public class Ui {

    public interface Script {
        void run(Ui ui) throws Exception;
    }

    final List<String> messages = new ArrayList<String>();
    private final Thread thread;
    /**
     * Set by the script thread and read by done after join.
     */
    private Throwable failure;

    private Ui(final Script script) {
        thread = new Thread(() -> {
            try {
                script.run(this);
            } catch (Throwable t) {
                failure = t;
                long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end) { // unblock the test thread
                    for (Window w : Window.getWindows()) {
                        // Hiding a modal dialog ends its blocking show call; this repeats for five
                        // seconds because a failed job can open further dialogs.
                        SwingUtilities.invokeLater(() -> w.setVisible(false));
                    }
                    sleep(100);
                }
            }
        });
        thread.start();
    }

    public static Ui start(Script script) {
        return new Ui(script);
    }

    /** Waits for the script to end and rethrows what it failed with. */
    public List<String> done() throws Throwable {
        // A script still running after sixty seconds is not waited for any longer, and done then
        // returns what was collected.
        thread.join(60000);
        if (failure != null) {
            throw failure;
        }
        return messages;
    }

    /** Removes the token providers that a run left registered. */
    public static void removeTokenProviders() {
        for (Provider p : Security.getProviders()) {
            // Only providers whose names start with SunPKCS11- are removed; others, such as one a
            // test added itself, stay registered.
            if (p.getName().startsWith("SunPKCS11-")) {
                Security.removeProvider(p.getName());
            }
        }
    }

    public Window await(Predicate<Window> match, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    // The short pause gives a window that has just appeared time to finish laying
                    // out before its components are searched.
                    sleep(200);
                    return w;
                }
            }
            sleep(100);
        }
        throw new AssertionError("no " + what + " showed; messages so far " + messages);
    }

    public void pin(String pin) {
        Window w = await(x -> x instanceof PasswordDialog, "PIN prompt");
        find(w, JPasswordField.class, x -> true).setText(pin);
        click(w, "OK");
    }

    /** Answers the next message box with the button named, and returns its message. */
    public String answer(String button) {
        Window w = await(x -> x instanceof JDialog && find(x, JOptionPane.class, p -> true) != null, "message box");
        String message = String.valueOf(find(w, JOptionPane.class, p -> true).getMessage());
        messages.add(message);
        click(w, button);
        return message;
    }

    /** Closes a window with its close box. */
    public void close(Window w) {
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        sleep(300);
    }

    /** The common names the signer lists, row by row. */
    public List<String> names() {
        JTable table = find(signer(), JTable.class, x -> true);
        List<String> names = new ArrayList<String>();
        // Stops at the first empty cell in column 0, so blank rows are not counted as names.
        for (int row = 0; row < table.getRowCount() && table.getValueAt(row, 0) != null; row++) {
            names.add((String) table.getValueAt(row, 0));
        }
        return names;
    }

    public Websigner signer() {
        return (Websigner) await(x -> x instanceof Websigner, "signer dialog");
    }

    /** Waits for the signer to close, and fails where it stays open. */
    public void signerClosed() {
        long end = System.currentTimeMillis() + 30000;
        while (Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Websigner && w.isShowing())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the signer stayed open; messages so far " + messages);
            }
            sleep(100);
        }
    }

    /** Selects a row of the signer's certificate table and presses a button. */
    public void press(int row, String button) {
        Websigner w = signer();
        JTable table = find(w, JTable.class, x -> true);
        // The selection is queued on the event thread ahead of the click, and the sleep lets it
        // take effect before the button is pressed.
        SwingUtilities.invokeLater(() -> table.setRowSelectionInterval(row, row));
        sleep(200);
        click(w, button);
    }

    public void click(Window w, String text) {
        AbstractButton b = find(w, AbstractButton.class, x -> text.equals(x.getText()));
        // doClick is queued on the event thread, where Swing runs its listeners.
        SwingUtilities.invokeLater(b::doClick);
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 seconds for the window to close, except for the signer, which a button
        // may leave open, as Sign does when there is no document.
        while (w.isShowing() && !(w instanceof Websigner) && System.currentTimeMillis() < end) {
            sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Component c, Class<T> type, Predicate<T> match) {
        // A depth-first search that returns the first match, counting the window itself, or null
        // when nothing matches.
        if (type.isInstance(c) && match.test((T) c)) {
            return (T) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception, so the script lambdas need not
            // handle it.
            throw new RuntimeException(e);
        }
    }
}
