package com.calvodex.dmfs.testsupport;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The program's windows as a user meets them (under Xvfb): the components on screen, found by type
 * and a test, and buttons clicked by their text.
 */
public final class SwingWindows {

    private SwingWindows() {
    }

    /**
     * The first component on a showing window that passes, waited for up to 30 seconds.
     */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int tries = 0; tries < 300; tries++) {
            for (Window window : Window.getWindows()) {
                for (T component : all(window, type)) {
                    if (component.isShowing() && test.test(component)) {
                        return component;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    public static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Clicks the showing button with this text, on the event thread, without waiting for what it does.
     */
    public static void click(String text) throws InterruptedException {
        AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }
}
