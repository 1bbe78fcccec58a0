/*
 * Drives real mouse drags with a Robot between two tab dialogs placed side by side and checks the
 * tab order after each drop. A tab dropped on another tab's center lands before it, in the same
 * pane or another; one dropped outside every window opens in a new dialog; and a dialog whose last
 * tab leaves is disposed. Positions are read on the event thread before the real pointer moves.
 */
package org.quatavex.marimite.viewer.dnd;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.quatavex.marimite.viewer.chart.Updater;

/**
 * Drags tabs with the mouse, under Xvfb.
 */
class DnDableTabbedPaneTest {
    @Test
    void tabsMoveWithinAPaneToAnotherAndOutToANewWindow() throws Exception {
        // Called before any pane is built, with the chart updater's generator.
        DnDableTabbedPane.init(Updater.GENERATOR);
        final DnDableTabDialog[] dialogs = new DnDableTabDialog[2];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                dialogs[0] = open(0, "a", "b");
                dialogs[1] = open(500, "c");
            }
        });
        Robot robot = new Robot();
        // Waits for an idle event queue and half a second more, so the dialogs are on screen
        // before the pointer moves.
        robot.waitForIdle();
        robot.delay(500);

        drag(robot, tab(dialogs[0], 1), tab(dialogs[0], 0));
        assertEquals(Arrays.asList("b", "a"), titles(dialogs[0]));

        drag(robot, tab(dialogs[0], 1), tab(dialogs[1], 0));
        assertEquals(Arrays.asList("b"), titles(dialogs[0]));
        assertEquals(Arrays.asList("a", "c"), titles(dialogs[1]));

        // Both dialogs are 300 pixels high at y 0, so (300, 600) lies below them, outside any
        // window.
        drag(robot, tab(dialogs[1], 1), new Point(300, 600));
        assertEquals(Arrays.asList("a"), titles(dialogs[1]));
        List<List<String>> others = new ArrayList<List<String>>();
        for (Window window : Window.getWindows()) {
            if (window instanceof DnDableTabDialog && window.isShowing() && window != dialogs[0] && window != dialogs[1]) {
                others.add(titles((DnDableTabDialog) window));
            }
        }
        assertEquals(Arrays.asList(Arrays.asList("c")), others);

        // The last tab leaving closes its window.
        drag(robot, tab(dialogs[0], 0), tab(dialogs[1], 0));
        assertFalse(dialogs[0].isDisplayable());
        assertEquals(Arrays.asList("b", "a"), titles(dialogs[1]));
    }

    private static DnDableTabDialog open(int x, String... tabs) {
        DnDableTabDialog dialog = new DnDableTabDialog(null, "dnd-test-" + x);
        for (String tab : tabs) {
            dialog.getTabbedPane().addTab(tab, new JPanel());
        }
        dialog.setBounds(x, 0, 400, 300);
        dialog.setVisible(true);
        return dialog;
    }

    private static Point tab(final DnDableTabDialog dialog, final int index) throws Exception {
        final Point[] r = new Point[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                Rectangle bounds = dialog.getTabbedPane().getBoundsAt(index);
                Point p = dialog.getTabbedPane().getLocationOnScreen();
                // Center of the tab in screen coordinates: with the pane at (0, 25) and tab bounds
                // (2, 2, 30, 20), the point is (17, 37).
                r[0] = new Point(p.x + bounds.x + bounds.width / 2, p.y + bounds.y + bounds.height / 2);
            }
        });
        return r[0];
    }

    private static List<String> titles(DnDableTabDialog dialog) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < dialog.getTabbedPane().getTabCount(); i++) {
            r.add(dialog.getTabbedPane().getTitleAt(i));
        }
        return r;
    }

    private static void drag(Robot robot, Point from, Point to) {
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 20; i++) {
            // Twenty steps 60 ms apart; multiplying before dividing keeps each step on the line,
            // so x from 100 to 300 gives 200 at step 10, and every step but the last sits 3 pixels
            // lower, so the last lands exactly on the target.
            robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20 + (i < 20 ? 3 : 0));
            robot.delay(60);
        }
        robot.delay(100);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // Idle plus 500 ms after release gives the drop and any new window time to settle before
        // the asserts.
        robot.delay(500);
    }
}
