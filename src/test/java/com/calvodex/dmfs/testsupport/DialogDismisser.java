package com.calvodex.dmfs.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers each modal option pane that shows up with its first option (OK, Proceed) and keeps its
 * message, printed too, so a test can check what the user was told. As a main class it does that
 * for another main class in a child JVM: DialogDismisser MAIN_CLASS ARGS...
 */
public final class DialogDismisser {

    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
    private static JOptionPane seen;

    private DialogDismisser() {
    }

    public static void main(String[] args) throws Exception {
        start();
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized void start() {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    SwingUtilities.invokeAndWait(DialogDismisser::dismiss);
                    Thread.sleep(200);
                } catch (Exception e) {
                    return;
                }
            }
        }, "dialog-dismisser");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A pane is answered on the round after it is first seen, once its dialog has reset its value
     * on being shown.
     */
    private static void dismiss() {
        for (Window window : Window.getWindows()) {
            JOptionPane pane = window.isShowing() ? find(window) : null;
            if (pane != null && pane != seen) {
                seen = pane;
            } else if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                Object message = pane.getMessage();
                String text = message instanceof JEditorPane ? ((JEditorPane) message).getText() : String.valueOf(message);
                MESSAGES.add(text);
                System.out.println("Dialog: " + text);
                pane.setValue(pane.getOptions() == null ? (Object) JOptionPane.OK_OPTION : pane.getOptions()[0]);
            }
        }
    }

    private static JOptionPane find(Container container) {
        for (Component child : container.getComponents()) {
            JOptionPane pane = child instanceof JOptionPane ? (JOptionPane) child : child instanceof Container ? find((Container) child) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}
