package org.quatavex.marimite.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quatavex.marimite.LocalStopwatch;
import org.quatavex.marimite.MarimiteConfig;
import org.quatavex.marimite.Stopwatch;
import org.quatavex.marimite.viewer.MessageResource.ConnectionStatus;
import org.quatavex.marimite.viewer.chart.SectionChart;
import org.quatavex.marimite.viewer.chart.Updater;
import org.quatavex.marimite.viewer.dnd.DnDableTabDialog;
import org.quatavex.marimite.viewer.dnd.PanePacker;

/**
 * The viewer against the library started in this JVM, with its marimite.properties.
 */
class ViewerTest {
    static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };
    static RootFrame rootFrame;
    /** Unique to each run, so that a database left by an earlier run does not matter. */
    static final String STORED = "viewer" + System.nanoTime();

    @BeforeAll
    static void start() throws Exception {
        MarimiteConfig.start();
        MarimiteConfig.exportPlatformMBeanServer();
        for (int i = 0; i < 101; i++) {
            Stopwatch.start(STORED);
            Stopwatch.lap("test");
        }
        new LocalStopwatch("limit").lap("dialog");
        new LocalStopwatch("not").lap("chosen");
        rootFrame = startMain("localhost:9999");
    }

    @AfterAll
    static void stop() {
        MarimiteConfig.stop();
    }

    static RootFrame startMain(String address) throws Exception {
        Main.main(new String[] { address, "marimite", "org.quatavex.marimite" });
        EventQueue.invokeAndWait(NOTHING);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof RootFrame) {
                return (RootFrame) frame;
            }
        }
        return fail("no RootFrame");
    }

    /** The texts of the window's text fields: address, domain and status. */
    static List<String> texts(Container container) {
        List<String> r = new ArrayList<String>();
        for (Component c : container.getComponents()) {
            if (c instanceof JTextField) {
                r.add(((JTextField) c).getText());
            }
        }
        return r;
    }

    @Test
    void updateAllConnectsAndFillsTheCharts() throws Exception {
        final SectionChart[] chart = new SectionChart[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chart[0] = new SectionChart(STORED + " - test");
                PanePacker.pack(rootFrame, Collections.singletonList(chart[0]));
            }
        });
        XYPlot plot = chart[0].getChart().getXYPlot();
        // The lap inserter stores the full buffer in the background.
        for (int i = 0; i < 50 && plot.getDataset(0).getItemCount(0) == 0; i++) {
            Thread.sleep(100);
            Updater.updateAll();
            EventQueue.invokeAndWait(NOTHING);
        }
        assertTrue(texts(rootFrame.getContentPane()).contains(ConnectionStatus.OK));
        for (int series = 0; series < 3; series++) {
            assertEquals(1, plot.getDataset(0).getItemCount(series));
        }
        assertEquals("Median", plot.getDataset(0).getSeriesKey(0));
        assertEquals(100, plot.getDataset(1).getItemCount(0));
        assertEquals("Live", plot.getDataset(1).getSeriesKey(0));
    }

    @Test
    void limitDialogOpensTheChosenSections() throws Exception {
        Updater.updateAll();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                LimitDialog dialog = new LimitDialog(rootFrame);
                assertTrue(Arrays.asList(listed(dialog)).containsAll(Arrays.asList("limit - dialog", "not - chosen")));
                dialog.sectionList.setSelectedValue("limit - dialog", false);
                dialog.okButton.doClick();

                assertFalse(Arrays.asList(listed(new LimitDialog(rootFrame))).contains("limit - dialog"));
            }
        });
        DnDableTabDialog opened = null;
        for (Window window : Window.getWindows()) {
            if (window instanceof DnDableTabDialog && window.isShowing()
                    && ((DnDableTabDialog) window).getTabbedPane().indexOfTab("limit - dialog") >= 0) {
                opened = (DnDableTabDialog) window;
            }
        }
        assertNotNull(opened);
        assertEquals(1, opened.getTabbedPane().getTabCount());
        assertSame(rootFrame, opened.getOwner());
    }

    static Object[] listed(LimitDialog dialog) {
        Object[] r = new Object[dialog.sectionList.getModel().getSize()];
        for (int i = 0; i < r.length; i++) {
            r[i] = dialog.sectionList.getModel().getElementAt(i);
        }
        return r;
    }
}
