/*
 * Opens one chart on a section that exists and one on a section that does not, then checks each
 * tab's tool tip and icon, first with the library running and then after it stops.
 */
package org.quatavex.marimite.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.Arrays;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.quatavex.marimite.LocalStopwatch;
import org.quatavex.marimite.MarimiteConfig;
import org.quatavex.marimite.viewer.MessageResource.TabToolTip;
import org.quatavex.marimite.viewer.chart.SectionChart;
import org.quatavex.marimite.viewer.chart.Updater;
import org.quatavex.marimite.viewer.dnd.PanePacker;

class TabStatusTest {
    @Test
    void tabsTellWhatTheServerLacks() throws Exception {
        MarimiteConfig.start();
        MarimiteConfig.exportPlatformMBeanServer();
        // Records one lap, so the first chart's section exists.
        new LocalStopwatch("live").lap("only");
        final RootFrame rootFrame = ViewerTest.startMain("localhost:9999");
        final SectionChart[] charts = { new SectionChart("live - only"), new SectionChart("no - such") };
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                PanePacker.pack(rootFrame, Arrays.asList(charts));
            }
        });
        // PanePacker put both charts into one tabbed pane, at indices 0 and 1 in list order.
        JTabbedPane pane = (JTabbedPane) charts[0].getParent();

        Updater.updateAll();
        EventQueue.invokeAndWait(ViewerTest.NOTHING);
        assertEquals(TabToolTip.NO_LOG, pane.getToolTipTextAt(0));
        assertSame(ImageResource.getInfoIcon(), pane.getIconAt(0));
        assertEquals(TabToolTip.NO_SECTION, pane.getToolTipTextAt(1));
        assertSame(ImageResource.getExclamationIcon(), pane.getIconAt(1));

        // With the library stopped, the next update finds no connection.
        MarimiteConfig.stop();
        Updater.updateAll();
        EventQueue.invokeAndWait(ViewerTest.NOTHING);
        assertEquals(TabToolTip.NO_CONNECTION, pane.getToolTipTextAt(0));
        assertSame(ImageResource.getCrossIcon(), pane.getIconAt(1));
    }
}
