/*
 * Swing panel that charts one section. Its name and its chart title are the section string. The
 * stored log, plotted as median, tail and worst against sample time, sits on the main time axis.
 * The live laps sit on a second numeric domain axis, at their index in the array. Updater calls
 * update on the event thread with the server's answers. The added popup commands either remove the
 * section through Updater or step through the tabs of the parent pane.
 */
package org.quatavex.marimite.viewer.chart;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.quatavex.marimite.viewer.MessageResource.ConfirmDialog;
import org.quatavex.marimite.viewer.MessageResource.ContextMenu;
import org.quatavex.marimite.viewer.MessageResource.Legend;
import org.quatavex.marimite.viewer.dnd.DnDableTabbedPane;

/**
 * The chart of one section, named by it: the stored log against sample time, and the live laps
 * against their place in the ring buffer (the upper axis). Its popup menu adds Remove, Next and Prev.
 */
public class SectionChart extends ChartPanel {
    private final TimeSeries median = new TimeSeries(Legend.MEDIAN);
    private final TimeSeries tail = new TimeSeries(Legend.TAIL);
    private final TimeSeries worst = new TimeSeries(Legend.WORST);
    private final XYSeries live = new XYSeries(Legend.LIVE);

    public SectionChart(String section) {
        // No label on the time axis. The range axis is in milliseconds. The empty collection gets
        // its three series right below.
        super(ChartFactory.createTimeSeriesChart(section, null, "ms", new TimeSeriesCollection()));
        // Updater uses the component name as the section name in every MBean call.
        setName(section);

        XYPlot plot = getChart().getXYPlot();
        TimeSeriesCollection log = (TimeSeriesCollection) plot.getDataset();
        log.addSeries(median);
        log.addSeries(tail);
        log.addSeries(worst);
        plot.setDataset(1, new XYSeriesCollection(live));
        plot.setDomainAxis(1, new NumberAxis(Legend.LIVE));
        // Dataset 1, the live laps, is mapped to domain axis 1, so lap indexes do not share the
        // time axis.
        plot.mapDatasetToDomainAxis(1, 1);
        // Lines without shapes for the live series. Dataset 0 keeps the renderer that ChartFactory
        // set.
        plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));

        getPopupMenu().addSeparator();
        for (String command : new String[] { ContextMenu.REMOVE_SECTION, ContextMenu.NAV_NEXT, ContextMenu.NAV_PREV }) {
            // The chart itself listens to its own commands. actionPerformed tells them apart from
            // ChartPanel's built-in ones.
            getPopupMenu().add(command).addActionListener(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (ContextMenu.REMOVE_SECTION.equals(command)) {
            removeSection();
        } else if (ContextMenu.NAV_NEXT.equals(command)) {
            select(1);
        } else if (ContextMenu.NAV_PREV.equals(command)) {
            select(-1);
        } else {
            // Any other command, such as the built-in zoom or save entries, goes to ChartPanel.
            super.actionPerformed(event);
        }
    }

    /**
     * Asks, then removes the section from the server and closes its tab, and the tab's window
     * with its last tab.
     */
    private void removeSection() {
        if (JOptionPane.showConfirmDialog(this, ConfirmDialog.getRemoveSectionMessage(getName()),
                ConfirmDialog.REMOVE_SECTION_TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
                || !Updater.removeSection(getName())) {
            return;
        }
        DnDableTabbedPane pane = (DnDableTabbedPane) getParent();
        pane.remove(this);
        if (pane.getTabCount() == 0) {
            // Closes the window once its last tab is gone.
            pane.getRootWindow().dispose();
        }
    }

    private void select(int offset) {
        JTabbedPane pane = (JTabbedPane) getParent();
        int i = pane.indexOfComponent(this) + offset;
        // Next on the last tab and Prev on the first tab do nothing.
        if (0 <= i && i < pane.getTabCount()) {
            pane.setSelectedIndex(i);
        }
    }

    /**
     * Called on the event thread with what the server answered; null is no data.
     */
    void update(Map<Long, Double[]> log, Long[] lap) {
        // Points are added with notify false and each series fires once at the end, so the chart
        // redraws once per series rather than once per point.
        median.clear();
        tail.clear();
        worst.clear();
        if (log != null) {
            for (Map.Entry<Long, Double[]> e : log.entrySet()) {
                // The map key is a sample time in milliseconds. The value indexes 0, 1 and 2 are
                // median, tail and worst, as LogJMX returns them.
                Millisecond t = new Millisecond(new Date(e.getKey()));
                median.add(t, e.getValue()[0], false);
                tail.add(t, e.getValue()[1], false);
                worst.add(t, e.getValue()[2], false);
            }
        }
        median.fireSeriesChanged();
        tail.fireSeriesChanged();
        worst.fireSeriesChanged();

        live.clear();
        if (lap != null) {
            for (int i = 0; i < lap.length; i++) {
                // The x value is the lap's position in the array, read on the upper axis.
                live.add(i, lap[i], false);
            }
        }
        live.fireSeriesChanged();
    }
}
