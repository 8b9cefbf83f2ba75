package com.calvodex.dmfs.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the configurators in the test's JVM: finds the showing components of the wizard's screens
 * and dialogs, clicks and types as a user does, and stops System.exit, which the programs call when
 * they end, recording its status instead (Java 17 still lets a test set a security manager).
 */
public final class Screens {

    private static volatile Integer exitStatus;

    private Screens() {
    }

    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too; only Runtime.exit is stopped
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName().equals("java.lang.Runtime")))) {
                    exitStatus = status;
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /**
     * The status of the last System.exit, once there was one.
     */
    public static int exitStatus() throws Exception {
        await(() -> exitStatus != null);
        return exitStatus;
    }

    /**
     * The first showing component of the type that passes the test, waited for.
     */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        List<T> found = new ArrayList<>();
        await(() -> {
            for (Window window : Window.getWindows()) {
                collect(window, type, test, found);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static <T extends Component> void collect(Component component, Class<T> type, Predicate<T> test, List<T> found) {
        if (!component.isShowing()) {
            return;
        }
        if (type.isInstance(component) && test.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, test, found);
            }
        }
    }

    public static JButton button(String text) throws Exception {
        return find(JButton.class, button -> text.equals(button.getText()) && button.isEnabled());
    }

    /**
     * Clicks a moment after the button shows, as a user would: an option dialog just shown still
     * resets its answer.
     */
    public static void click(AbstractButton button) throws InterruptedException {
        Thread.sleep(300);
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void type(String name, String text) throws Exception {
        JTextComponent field = find(JTextComponent.class, component -> name.equals(component.getName()));
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int tenth = 0; tenth < 900; tenth++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
