package org.quatavex.marimite.viewer.chart;

import java.util.Date;
import java.util.Map;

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
import org.quatavex.marimite.viewer.MessageResource.Legend;

/**
 * The chart of one section, named by it: the stored log against sample time, and the live laps
 * against their place in the ring buffer (the upper axis).
 */
public class SectionChart extends ChartPanel {
    private final TimeSeries median = new TimeSeries(Legend.MEDIAN);
    private final TimeSeries tail = new TimeSeries(Legend.TAIL);
    private final TimeSeries worst = new TimeSeries(Legend.WORST);
    private final XYSeries live = new XYSeries(Legend.LIVE);

    public SectionChart(String section) {
        super(ChartFactory.createTimeSeriesChart(section, null, "ms", new TimeSeriesCollection()));
        setName(section);

        XYPlot plot = getChart().getXYPlot();
        TimeSeriesCollection log = (TimeSeriesCollection) plot.getDataset();
        log.addSeries(median);
        log.addSeries(tail);
        log.addSeries(worst);
        plot.setDataset(1, new XYSeriesCollection(live));
        plot.setDomainAxis(1, new NumberAxis(Legend.LIVE));
        plot.mapDatasetToDomainAxis(1, 1);
        plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
    }

    /**
     * Called on the event thread with what the server answered; null is no data.
     */
    void update(Map<Long, Double[]> log, Long[] lap) {
        median.clear();
        tail.clear();
        worst.clear();
        if (log != null) {
            for (Map.Entry<Long, Double[]> e : log.entrySet()) {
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
                live.add(i, lap[i], false);
            }
        }
        live.fireSeriesChanged();
    }
}
