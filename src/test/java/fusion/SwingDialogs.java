package fusion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds the dialogs that the program opens and answers them as a user would. */
final class SwingDialogs {

    private SwingDialogs() {
    }

    /** Waits up to the given seconds for a visible dialog with this title. */
    static JDialog waitFor(String title, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog titled \"" + title + "\" within " + seconds + " s");
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String message(JDialog dialog) {
        return String.valueOf(find(dialog, JOptionPane.class).getMessage());
    }

    /** Presses the dialog's button with this text, on the event dispatch thread. */
    static void press(Container container, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> pressNow(container, text));
    }

    private static boolean pressNow(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                ((AbstractButton) child).doClick();
                return true;
            }
            if (child instanceof Container && pressNow((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    /** Reads one of the frame's private components by its field name. */
    static <T> T component(Object owner, String name, Class<T> type) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }
}
