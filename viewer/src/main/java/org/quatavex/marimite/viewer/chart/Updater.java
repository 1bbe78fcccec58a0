/*
 * Refreshes every SectionChart from the two remote MBeans. Each tabbed pane gets an Updater
 * through GENERATOR, which registers it in UPDATERS until dispose. updateAll gathers the charts on
 * the event thread, connects lazily, and fetches the log and live laps for each chart name off the
 * event thread. It then posts a single Runnable that redraws the charts and sets the tab icons and
 * the RootFrame status. A failure closes the connection so that the next call reconnects. The
 * proxies are volatile statics, so removeSection and getSectionList can use them from the event
 * thread.
 */
package org.quatavex.marimite.viewer.chart;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.quatavex.marimite.LiveJMXMBean;
import org.quatavex.marimite.LogJMXMBean;
import org.quatavex.marimite.viewer.ImageResource;
import org.quatavex.marimite.viewer.Main;
import org.quatavex.marimite.viewer.MessageResource.ConnectionStatus;
import org.quatavex.marimite.viewer.MessageResource.ErrorMessageDialog;
import org.quatavex.marimite.viewer.MessageResource.TabToolTip;
import org.quatavex.marimite.viewer.RootFrame;
import org.quatavex.marimite.viewer.dnd.DnDableTabbedPane;

/**
 * Refreshes the charts of every pane from the server. Each pane holds one Updater as long as it
 * lives; updateAll runs on the refresh timer's thread and touches Swing on the event thread only.
 */
public class Updater implements DnDableTabbedPane.Updater {
    /**
     * Passed to DnDableTabbedPane.init, so each pane gets its own Updater.
     */
    public static final DnDableTabbedPane.UpdaterGenerator GENERATOR = new DnDableTabbedPane.UpdaterGenerator() {
        public DnDableTabbedPane.Updater getUpdater(DnDableTabbedPane tabbedPane) {
            return new Updater(tabbedPane);
        }
    };

    /**
     * Copy-on-write, so iterating on the event thread sees a snapshot while panes register or
     * unregister.
     */
    private static final Set<Updater> UPDATERS = new CopyOnWriteArraySet<Updater>();

    private static JMXConnector connector = null;
    /**
     * Volatile because removeSection and getSectionList read these fields outside the lock.
     */
    private static volatile LiveJMXMBean live = null;
    private static volatile LogJMXMBean log = null;
    /**
     * When the current outage began; 0 while the calls succeed.
     */
    private static long errorSince = 0;

    /**
     * The pane whose SectionChart tabs this Updater contributes to each refresh.
     */
    private final DnDableTabbedPane tabbedPane;

    private Updater(DnDableTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        UPDATERS.add(this);
    }

    public void dispose() {
        UPDATERS.remove(this);
    }

    /**
     * Synchronized, so only one refresh runs at a time and the connection state stays consistent.
     * All remote calls happen here, off the event thread. Their results travel in the final
     * collections to the single invokeLater at the end.
     */
    public static synchronized void updateAll() {
        final List<SectionChart> charts = new ArrayList<SectionChart>();
        final Set<String> sections = new HashSet<String>();
        final Map<SectionChart, Map<Long, Double[]>> logs = new HashMap<SectionChart, Map<Long, Double[]>>();
        final Map<SectionChart, Long[]> laps = new HashMap<SectionChart, Long[]>();
        String status;
        try {
            charts.addAll(getCharts());
            // Connects on the first call and again after any failure, because disconnect sets
            // connector back to null.
            if (connector == null) {
                connect();
            }
            sections.addAll(getSectionList(live, log));
            for (SectionChart chart : charts) {
                logs.put(chart, log.getLog(chart.getName()));
                laps.put(chart, live.getLap(chart.getName()));
            }
            errorSince = 0;
            status = ConnectionStatus.OK;
        } catch (Exception e) {
            // Any failure, whether in reading charts, connecting or a remote call, drops the
            // connection. It counts as an outage until a call succeeds.
            disconnect();
            // The error dialog appears only at the start of an outage, not on each refresh during
            // it.
            if (errorSince == 0) {
                errorSince = System.currentTimeMillis();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null, ErrorMessageDialog.NO_CONNECTION_MESSAGE,
                                ErrorMessageDialog.NO_CONNECTION_TITLE, JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            status = ConnectionStatus.getError(errorSince);
        }
        final boolean connected = errorSince == 0;
        final String connectionStatus = status;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (SectionChart chart : charts) {
                    Map<Long, Double[]> log = logs.get(chart);
                    Long[] lap = laps.get(chart);
                    // While disconnected, update is skipped, so each chart keeps its last data
                    // under a cross icon.
                    if (!connected) {
                        setTabStatus(chart, TabToolTip.NO_CONNECTION, ImageResource.getCrossIcon());
                        continue;
                    }
                    chart.update(log, lap);
                    // The order sets precedence. An unknown section wins over a missing log, and a
                    // missing log wins over missing live laps. Only a chart with all three present
                    // has its icon cleared.
                    if (!sections.contains(chart.getName())) {
                        setTabStatus(chart, TabToolTip.NO_SECTION, ImageResource.getExclamationIcon());
                    } else if (log == null || log.isEmpty()) {
                        setTabStatus(chart, TabToolTip.NO_LOG, ImageResource.getInfoIcon());
                    } else if (lap == null) {
                        setTabStatus(chart, TabToolTip.NO_LIVE, ImageResource.getWarnIcon());
                    } else {
                        setTabStatus(chart, null, null);
                    }
                }
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof RootFrame) {
                        ((RootFrame) frame).setConnectionStatus(connectionStatus);
                    }
                }
            }
        });
    }

    private static void setTabStatus(SectionChart chart, String toolTip, Icon icon) {
        // The chart may have left its pane between the fetch and this Runnable, so it is touched
        // only while it still has a tabbed-pane parent.
        if (chart.getParent() instanceof JTabbedPane) {
            JTabbedPane pane = (JTabbedPane) chart.getParent();
            int i = pane.indexOfComponent(chart);
            pane.setToolTipTextAt(i, toolTip);
            pane.setIconAt(i, icon);
        }
    }

    /**
     * Removes the section from both MBeans; false when there is no connection.
     */
    static boolean removeSection(String section) {
        // Local copies, so a disconnect on the timer thread cannot set the fields to null between
        // the check and the calls.
        LiveJMXMBean live = Updater.live;
        LogJMXMBean log = Updater.log;
        if (live == null || log == null) {
            return false;
        }
        try {
            live.removeSection(section);
            log.removeSection(section);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The sections of both MBeans, sorted; none while there is no connection.
     */
    public static Set<String> getSectionList() {
        LiveJMXMBean live = Updater.live;
        LogJMXMBean log = Updater.log;
        if (live != null && log != null) {
            try {
                return getSectionList(live, log);
            } catch (RuntimeException e) {
                // The next update tells of the lost connection.
            }
        }
        // A new empty set each time, so callers such as LimitDialog can change it freely.
        return new TreeSet<String>();
    }

    private static Set<String> getSectionList(LiveJMXMBean live, LogJMXMBean log) {
        // The TreeSet sorts the names and merges sections that both MBeans report.
        Set<String> r = new TreeSet<String>();
        r.addAll(Arrays.asList(live.getSectionList()));
        r.addAll(Arrays.asList(log.getSectionList()));
        return r;
    }

    private static void connect() throws Exception {
        connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://" + Main.getServerAddress() + "/" + Main.getJndiName()));
        MBeanServerConnection mbsc = connector.getMBeanServerConnection();
        String domain = Main.getJmxDomainName();
        live = JMX.newMBeanProxy(mbsc, new ObjectName(domain + ":monitor=live"), LiveJMXMBean.class);
        log = JMX.newMBeanProxy(mbsc, new ObjectName(domain + ":monitor=log"), LogJMXMBean.class);
    }

    private static void disconnect() {
        live = null;
        log = null;
        if (connector != null) {
            try {
                // A failed close is ignored. The fields are reset either way, so the next refresh
                // reconnects.
                connector.close();
            } catch (Exception e) {
                // Already gone.
            }
            connector = null;
        }
    }

    /**
     * The charts of every open pane, read on the event thread.
     */
    private static List<SectionChart> getCharts() throws Exception {
        final List<SectionChart> charts = new ArrayList<SectionChart>();
        // Tab components are read on the event thread. invokeAndWait cannot be called from that
        // thread, so updateAll must run on another one.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Updater updater : UPDATERS) {
                    for (int i = 0; i < updater.tabbedPane.getTabCount(); i++) {
                        if (updater.tabbedPane.getComponentAt(i) instanceof SectionChart) {
                            charts.add((SectionChart) updater.tabbedPane.getComponentAt(i));
                        }
                    }
                }
            }
        });
        return charts;
    }
}
