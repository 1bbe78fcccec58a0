/*
 * Starts the viewer against localhost port 1, where the test expects no server, and runs two
 * updates. After the first, the status field must show the error with a date and minute-precision
 * time; after the second it must be unchanged, with exactly one no-connection dialog showing.
 */
package org.quatavex.marimite.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.quatavex.marimite.viewer.MessageResource.ErrorMessageDialog;
import org.quatavex.marimite.viewer.chart.Updater;

class ErrorStatusTest {
    @Test
    void noServerGivesTheErrorStatusAndOneDialog() throws Exception {
        RootFrame rootFrame = ViewerTest.startMain("localhost:1");
        Updater.updateAll();
        // Waiting on an empty task lets the events queued by the update run first.
        EventQueue.invokeAndWait(ViewerTest.NOTHING);
        List<String> first = ViewerTest.texts(rootFrame.getContentPane());
        assertTrue(first.get(first.size() - 1).matches("エラー: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d から接続不能"), first.toString());

        Updater.updateAll();
        EventQueue.invokeAndWait(ViewerTest.NOTHING);
        assertEquals(first, ViewerTest.texts(rootFrame.getContentPane()));
        int dialogs = 0;
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()
                    && ErrorMessageDialog.NO_CONNECTION_TITLE.equals(((JDialog) window).getTitle())) {
                dialogs++;
            }
        }
        assertEquals(1, dialogs);
    }
}
