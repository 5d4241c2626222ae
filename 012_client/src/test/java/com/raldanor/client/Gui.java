/*
 * Helpers that let a test on the JUnit thread drive Swing: a skip when no display exists, a
 * polling wait limited to 30 seconds, and depth-first searches of open windows for a showing
 * component by type or a button by text. find waits through until, so a test can ask for a dialog
 * that a click it just posted is about to open. onEdt runs one step on the event thread and blocks
 * until it has run.
 */
package com.raldanor.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Assumptions;

/** Drives Swing components from a test thread (the applets' dialogs are modal, so they are shown with invokeLater). */
final class Gui {

    private Gui() {
    }

    static void assumeDisplay() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display (run under Xvfb: stubs/bin/xvfb-start)");
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms. The deadline is checked only after a false result, so a condition
        // that is true at the first call returns at once.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** The first showing component of that type, waiting for it to appear. */
    static <T extends Component> T find(Class<T> type) throws InterruptedException {
        // A one-slot array because the lambda cannot assign a local. The slot is overwritten for
        // each window, and the loop stops at the first hit.
        Object[] found = new Object[1];
        until(() -> {
            for (Window window : Window.getWindows()) {
                found[0] = window.isShowing() ? find(window, type) : null;
                if (found[0] != null) {
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            // A match must itself be showing. The search descends into a child before its next
            // sibling, so a nested match in an earlier child wins.
            if (type.isInstance(c) && c.isShowing()) {
                return type.cast(c);
            }
            T inner = c instanceof Container ? find((Container) c, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            // Matches the exact text and, unlike find, ignores whether the button is showing.
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            AbstractButton inner = c instanceof Container ? button((Container) c, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static void onEdt(Runnable action) throws Exception {
        EventQueue.invokeAndWait(action);
    }
}
