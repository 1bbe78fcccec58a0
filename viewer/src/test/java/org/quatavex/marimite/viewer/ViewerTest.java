/*
 * Shares one library run and one viewer among its tests. The setup starts the library in this JVM,
 * exports the platform MBean server, records laps, starts the viewer and makes JMX proxies to the
 * live and log monitors, which the tests use to check or change what the viewer shows. The tests
 * drive Swing on the event thread and wait for it with an empty task. Other tests reuse NOTHING,
 * startMain and texts.
 */
package org.quatavex.marimite.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quatavex.marimite.LiveJMXMBean;
import org.quatavex.marimite.LocalStopwatch;
import org.quatavex.marimite.LogJMXMBean;
import org.quatavex.marimite.MarimiteConfig;
import org.quatavex.marimite.Stopwatch;
import org.quatavex.marimite.viewer.MessageResource.ConfirmDialog;
import org.quatavex.marimite.viewer.MessageResource.ConnectionStatus;
import org.quatavex.marimite.viewer.MessageResource.ContextMenu;
import org.quatavex.marimite.viewer.MessageResource.TabToolTip;
import org.quatavex.marimite.viewer.chart.SectionChart;
import org.quatavex.marimite.viewer.chart.Updater;
import org.quatavex.marimite.viewer.dnd.DnDableTabDialog;
import org.quatavex.marimite.viewer.dnd.PanePacker;

/**
 * The viewer against the library started in this JVM, with its marimite.properties.
 */
class ViewerTest {
    /**
     * Passed to invokeAndWait, it returns once every event queued before it has run.
     */
    static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };
    static RootFrame rootFrame;
    /** Unique to each run, so that a database left by an earlier run does not matter. */
    static final String STORED = "viewer" + System.nanoTime();
    /**
     * Section from lap "test" to lap STORED, by the pattern that gives "limit - dialog" below; the
     * context menu test removes it.
     */
    static final String REMOVED = "test - " + STORED;
    static LiveJMXMBean live;
    static LogJMXMBean log;

    @BeforeAll
    static void start() throws Exception {
        MarimiteConfig.start();
        MarimiteConfig.exportPlatformMBeanServer();
        // Each round starts at STORED and laps "test" then STORED again, giving the STORED - test
        // section charted below and the REMOVED section; 101 rounds is one more than the 100 live
        // points asserted later.
        for (int i = 0; i < 101; i++) {
            Stopwatch.start(STORED);
            Stopwatch.lap("test");
            Stopwatch.lap(STORED);
        }
        new LocalStopwatch("limit").lap("dialog");
        new LocalStopwatch("not").lap("chosen");
        rootFrame = startMain("localhost:9999");
        // The proxies reach the monitor MBeans on the platform server directly, without going
        // through the viewer.
        live = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("org.quatavex.marimite:monitor=live"), LiveJMXMBean.class);
        log = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("org.quatavex.marimite:monitor=log"), LogJMXMBean.class);
    }

    @AfterAll
    static void stop() {
        MarimiteConfig.stop();
    }

    /**
     * Runs Main with the address and two further arguments, waits for the event thread to build
     * the window, and returns the first RootFrame among all frames of the JVM.
     */
    static RootFrame startMain(String address) throws Exception {
        Main.main(new String[] { address, "marimite", "org.quatavex.marimite" });
        EventQueue.invokeAndWait(NOTHING);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof RootFrame) {
                return (RootFrame) frame;
            }
        }
        // fail always throws; returning its generic result only satisfies the compiler.
        return fail("no RootFrame");
    }

    /** The texts of the window's text fields: address, domain and status. */
    static List<String> texts(Container container) {
        // Only direct children count, in component order.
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
        // With everything present the tab has neither tool tip nor icon.
        assertNull(toolTip(chart[0]));
        assertNull(((JTabbedPane) chart[0].getParent()).getIconAt(0));

        // Removing the section through the live proxy makes the next update mark the tab as
        // lacking its live data.
        live.removeSection(chart[0].getName());
        Updater.updateAll();
        EventQueue.invokeAndWait(NOTHING);
        assertEquals(TabToolTip.NO_LIVE, toolTip(chart[0]));
        assertSame(ImageResource.getWarnIcon(), ((JTabbedPane) chart[0].getParent()).getIconAt(0));
    }

    @Test
    void contextMenuMovesBetweenTabsAndRemovesSections() throws Exception {
        // Waits up to about five seconds for the log to hold REMOVED, so the removal below has
        // something to delete.
        for (int i = 0; i < 50 && log.getLog(REMOVED).isEmpty(); i++) {
            Thread.sleep(100);
        }
        Updater.updateAll();
        final SectionChart[] charts = { new SectionChart(REMOVED), new SectionChart("next - tab") };
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                PanePacker.pack(rootFrame, Arrays.asList(charts));
            }
        });
        final JTabbedPane pane = (JTabbedPane) charts[0].getParent();
        choose(charts[0], ContextMenu.NAV_NEXT);
        assertEquals(1, pane.getSelectedIndex());
        choose(charts[1], ContextMenu.NAV_PREV);
        assertEquals(0, pane.getSelectedIndex());

        choose(charts[0], ContextMenu.REMOVE_SECTION);
        // Answering no must leave both the tab and the section in place.
        answer(JOptionPane.NO_OPTION);
        assertEquals(2, pane.getTabCount());
        assertTrue(Arrays.asList(live.getSectionList()).contains(REMOVED));

        choose(charts[0], ContextMenu.REMOVE_SECTION);
        answer(JOptionPane.YES_OPTION);
        assertEquals(1, pane.getTabCount());
        assertFalse(Arrays.asList(live.getSectionList()).contains(REMOVED));
        assertFalse(Arrays.asList(log.getSectionList()).contains(REMOVED));
        // Yes removes the tab and the section from both monitors, emptying its log.
        assertTrue(log.getLog(REMOVED).isEmpty());

        // Its last tab closed, the window goes.
        Window window = SwingUtilities.getWindowAncestor(pane);
        choose(charts[1], ContextMenu.REMOVE_SECTION);
        answer(JOptionPane.YES_OPTION);
        assertFalse(window.isDisplayable());
    }

    /** Clicks the chart's menu item; a confirmation is left showing. */
    static void choose(final SectionChart chart, final String item) throws Exception {
        // invokeLater, because the click may open a modal confirmation whose nested event loop
        // keeps this task running until it is answered; invokeAndWait would hang before answer
        // could run.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (Component c : chart.getPopupMenu().getComponents()) {
                    if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                        ((JMenuItem) c).doClick();
                    }
                }
            }
        });
        // The modal dialog's own loop still runs queued events, so this wait returns while the
        // confirmation shows, or after the click when none opens.
        EventQueue.invokeAndWait(NOTHING);
    }

    static void answer(final int option) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    // Finds the showing removal confirmation by title and takes its first content
                    // component as the JOptionPane; setting its value closes the dialog and hands
                    // the answer to the waiting click.
                    if (window instanceof JDialog && window.isShowing()
                            && ConfirmDialog.REMOVE_SECTION_TITLE.equals(((JDialog) window).getTitle())) {
                        ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).setValue(option);
                    }
                }
            }
        });
        EventQueue.invokeAndWait(NOTHING);
    }

    static String toolTip(SectionChart chart) {
        JTabbedPane pane = (JTabbedPane) chart.getParent();
        // Looks the tab up by component, so the right tip is read whatever the tab's index.
        return pane.getToolTipTextAt(pane.indexOfComponent(chart));
    }

    @Test
    void limitDialogOpensTheChosenSections() throws Exception {
        Updater.updateAll();
        // The whole check runs on the event thread; a failed assertion there surfaces as the
        // InvocationTargetException of invokeAndWait and still fails the test.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                LimitDialog dialog = new LimitDialog(rootFrame);
                assertTrue(Arrays.asList(listed(dialog)).containsAll(Arrays.asList("limit - dialog", "not - chosen")));
                dialog.sectionList.setSelectedValue("limit - dialog", false);
                // Clicking OK with one selection opens that section; a fresh dialog must then
                // leave it out of its list.
                dialog.okButton.doClick();

                assertFalse(Arrays.asList(listed(new LimitDialog(rootFrame))).contains("limit - dialog"));
            }
        });
        DnDableTabDialog opened = null;
        // Searches the showing tab dialogs for one holding the chosen tab; it must hold only that
        // tab and belong to the root frame.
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
        // Copies the list model into an array so it can be compared as a list.
        Object[] r = new Object[dialog.sectionList.getModel().getSize()];
        for (int i = 0; i < r.length; i++) {
            r[i] = dialog.sectionList.getModel().getElementAt(i);
        }
        return r;
    }
}
