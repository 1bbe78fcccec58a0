/*
 * Integration tests of marimite through its two MBeans. The suite starts the config once and
 * exports the platform MBean server. It then reaches the live and log MBeans through proxies that
 * use the same ObjectNames as the viewer. Laps are made with Stopwatch, LocalStopwatch and
 * RingBuffer. Storing is asynchronous, so the stored log is polled until it appears. One test
 * writes lap rows directly, runs Compressor, and checks the merged levels. Every test prefixes its
 * point names with p, so the tests and earlier runs do not see each other's sections.
 */
package org.quatavex.marimite;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Timing, storing, compressing and publishing laps, with marimite.properties of src/main/resources
 * (the database under target/).
 */
class MarimiteTest {
    private static LiveJMXMBean live;
    private static LogJMXMBean log;
    /** Points are unique to each run, so that a database left by an earlier run does not matter. */
    private final String p = "p" + System.nanoTime() + "-";

    @BeforeAll
    static void start() throws Exception {
        MarimiteConfig.start();
        MarimiteConfig.exportPlatformMBeanServer();
        // The ObjectNames are the domain "org.quatavex.marimite" plus ":monitor=live" or
        // ":monitor=log", which is how the viewer builds them from its domain argument.
        live = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("org.quatavex.marimite:monitor=live"), LiveJMXMBean.class);
        log = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("org.quatavex.marimite:monitor=log"), LogJMXMBean.class);
    }

    @AfterAll
    static void stop() {
        MarimiteConfig.stop();
    }

    @Test
    void lapsAreTimedAndServedLive() throws Exception {
        // Stopwatch.start followed by lap makes the section "p a - p b". The 30 ms sleep sets a
        // lower bound on that lap.
        Stopwatch.start(p + "a");
        Thread.sleep(30);
        Stopwatch.lap(p + "b");
        LocalStopwatch local = new LocalStopwatch(p + "c");
        Thread.sleep(20);
        local.lap(p + "d");

        List<String> sections = Arrays.asList(live.getSectionList());
        assertTrue(sections.contains(p + "a - " + p + "b"));
        // Only one lap exists for the section, and it covers at least the 30 ms sleep.
        assertTrue(live.getLap(p + "a - " + p + "b")[0] >= 30);
        assertTrue(live.getLap(p + "c - " + p + "d")[0] >= 20);
        // A string with three points does not parse, so getLap answers null instead of throwing.
        assertNull(live.getLap("a - b - c"));

        live.removeSection(p + "a - " + p + "b");
        assertFalse(Arrays.asList(live.getSectionList()).contains(p + "a - " + p + "b"));
        assertNull(live.getLap(p + "a - " + p + "b"));
    }

    @Test
    void fullBufferIsStoredAndRemovedFromLog() throws Exception {
        Section s = Section.getInstance(p + "s", p + "g");
        // Fills the buffer so that exactly one block of 1..100 is handed on for storing.
        fillBuffer(s);
        Map<Long, Double[]> stored = waitForLog(s);
        assertEquals(1, stored.size());
        // The stored triple is the median, tail and worst of the values 1..100. Worst is the
        // maximum, 100.
        assertArrayEquals(new Double[]{51.0, 96.0, 100.0}, stored.values().iterator().next());
        assertTrue(Arrays.asList(log.getSectionList()).contains(s.toString()));
        // An unparsable name gives null. A valid but removed section gives an empty map, as
        // checked below.
        assertNull(log.getLog("a - "));

        log.removeSection(s.toString());
        assertFalse(Arrays.asList(log.getSectionList()).contains(s.toString()));
        assertTrue(log.getLog(s.toString()).isEmpty());
        // Laps after the removal store the section anew.
        fillBuffer(s);
        assertEquals(1, waitForLog(s).size());
        assertTrue(Arrays.asList(log.getSectionList()).contains(s.toString()));
    }

    @Test
    void compressorMergesTheOldestLaps() throws Exception {
        Connection conn = MarimiteConfig.getConnection();
        long id = Section.getInstance(p + "s", p + "g").getIdAsPersistent(conn);
        // Rows are written directly so that the compressor sees a known state. In the test's own
        // terms, n_sample is the level of a row.
        PreparedStatement ins = conn.prepareStatement("insert into lap (id, section_id, elapse_med, elapse_med_var, elapse_tail, elapse_tail_var, elapse_worst, elapse_worst_var, sample_date, n_sample) values (NEXT VALUE FOR seq_lap_id, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // 199 laps of level 2, then 200 of level 1: merging level 1 makes level 2 full too.
        for (int i = 0; i < 399; i++) {
            // Level 2 gets v = 0..198 and level 1 gets v = 0..199. The sample time is v seconds,
            // so both levels are ordered by v.
            int level = i < 199 ? 2 : 1;
            int v = i < 199 ? i : i - 199;
            ins.setLong(1, id);
            ins.setDouble(2, v);
            // Level-2 rows carry a variance of 4 in each column and level-1 rows carry 0. This
            // lets the test tell averaged variances apart from recomputed ones.
            ins.setDouble(3, level == 2 ? 4 : 0);
            ins.setDouble(4, 2 * v);
            ins.setDouble(5, level == 2 ? 4 : 0);
            ins.setDouble(6, 3 * v);
            ins.setDouble(7, level == 2 ? 4 : 0);
            ins.setTimestamp(8, new Timestamp(1000L * v));
            ins.setInt(9, level);
            ins.executeUpdate();
        }
        conn.commit();

        // The compressor is run directly on this thread, so the results can be checked right after
        // it returns.
        new Compressor().run();

        PreparedStatement sel = conn.prepareStatement("select n_sample, count(*), min(elapse_med), max(elapse_med), max(elapse_med_var), max(elapse_tail), max(elapse_tail_var), max(elapse_worst_var), max(sample_date) from lap where section_id = ? group by n_sample order by n_sample");
        sel.setLong(1, id);
        ResultSet rs = sel.executeQuery();
        // Level 1: the 100 newest stay.
        assertTrue(rs.next());
        assertEquals(100, rs.getInt(2));
        // The level-1 rows with v 0..99 were merged away, so the smallest median left is 100.
        assertEquals(100.0, rs.getDouble(3));
        // Level 2: 99 old ones left, and the merged one at the end.
        assertTrue(rs.next());
        assertEquals(100, rs.getInt(2));
        // The 99 untouched rows have v 100..198, which gives the maximum of 198. The minimum of
        // 49.5 is the merged row, the mean of 0..99.
        assertEquals(49.5, rs.getDouble(3));
        assertEquals(198.0, rs.getDouble(4));
        // Level 3: the oldest 100 of level 2, whose variances are averaged.
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals(1, rs.getInt(2));
        assertEquals(49.5, rs.getDouble(3));
        // The level-3 row merges level-2 rows v 0..99, whose median mean is 49.5. Each of those
        // rows had variance 4, and their average is 4.0.
        assertEquals(4.0, rs.getDouble(5));
        assertFalse(rs.next());

        // The merged level 2 lap: averages, the unbiased variance of 0..99, and the mean time.
        PreparedStatement merged = conn.prepareStatement("select elapse_med, elapse_med_var, elapse_tail, elapse_tail_var, elapse_worst_var, sample_date from lap where section_id = ? and n_sample = 2 order by id desc limit 1");
        merged.setLong(1, id);
        rs = merged.executeQuery();
        assertTrue(rs.next());
        assertEquals(49.5, rs.getDouble(1));
        // Unbiased variance of 0..99: the population variance (100² − 1)/12 = 833.25, times
        // 100/99, gives 841.6667. Tail and worst are 2v and 3v, so their variances are 4 and 9
        // times that.
        assertEquals(841.6667, rs.getDouble(2), 1e-3);
        assertEquals(99.0, rs.getDouble(3));
        assertEquals(4 * 841.6667, rs.getDouble(4), 1e-2);
        assertEquals(9 * 841.6667, rs.getDouble(5), 1e-2);
        // The mean of sample times 0..99 s is 49.5 s, which is 49500 ms.
        assertEquals(49500L, rs.getTimestamp(6).getTime());
        conn.close();
    }

    @Test
    void idLookupClosesItsStatements() throws Exception {
        Connection conn = MarimiteConfig.getConnection();
        List<PreparedStatement> prepared = new ArrayList<PreparedStatement>();
        // The proxy forwards every call to the real connection and records each PreparedStatement
        // it returns, so the test can later check that all of them are closed.
        Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            Object r = method.invoke(conn, args);
            if (r instanceof PreparedStatement) {
                prepared.add((PreparedStatement) r);
            }
            return r;
        });
        Section s = Section.getInstance(p + "i", p + "j");
        // With false, a missing section is not inserted and the lookup returns ID_EMPTY.
        assertEquals(Section.ID_EMPTY, s.getIdAsPersistent(recording, false));
        assertTrue(s.getIdAsPersistent(recording) >= 0);
        // select (not found), select, insert, select (the new id)
        assertEquals(4, prepared.size());
        for (PreparedStatement ps : prepared) {
            assertTrue(ps.isClosed());
        }
        conn.close();
    }

    @Test
    void remoteClientReadsBothMBeans() throws Exception {
        Stopwatch.start(p + "r");
        Stopwatch.lap(p + "q");
        Section stored = Section.getInstance(p + "x", p + "y");
        fillBuffer(stored);
        waitForLog(stored);

        // This is the URL the viewer builds from host:port "localhost:9999" and JNDI name
        // "marimite".
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9999/marimite"));
        try {
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();
            LiveJMXMBean remoteLive = JMX.newMBeanProxy(mbsc, new ObjectName("org.quatavex.marimite:monitor=live"), LiveJMXMBean.class);
            LogJMXMBean remoteLog = JMX.newMBeanProxy(mbsc, new ObjectName("org.quatavex.marimite:monitor=log"), LogJMXMBean.class);
            assertTrue(Arrays.asList(remoteLive.getSectionList()).contains(p + "r - " + p + "q"));
            // Only one lap has been made for this section, so the live array has length 1.
            assertEquals(1, remoteLive.getLap(p + "r - " + p + "q").length);
            assertTrue(Arrays.asList(remoteLog.getSectionList()).contains(stored.toString()));
            assertEquals(1, remoteLog.getLog(stored.toString()).size());
        } finally {
            connector.close();
        }
    }

    @Test
    void sectionRefusesStringsThatDoNotRoundTrip() {
        assertEquals("a - b", Section.fromString("a - b").toString());
        // getInstance returns one shared instance per pair of points, and fromString returns that
        // same instance.
        assertSame(Section.getInstance("a", "b"), Section.fromString("a - b"));
        assertNotEquals(Section.getInstance("a", "b"), Section.getInstance("b", "a"));
        assertThrows(IllegalArgumentException.class, () -> Section.fromString("a - b - c"));
        assertThrows(IllegalArgumentException.class, () -> Section.fromString("a - "));
        // A point that contains the " - " separator is refused, because the string would not parse
        // back into the same two points.
        assertThrows(IllegalArgumentException.class, () -> Section.getInstance("a - b", "c"));
    }

    /** 101 laps of 1..101: the 101st hands the full buffer of 1..100 to the inserter. */
    private static void fillBuffer(Section s) {
        // Capacity 100. The put of the 101st value is what hands the full buffer of 1..100 on for
        // storing.
        RingBuffer buffer = new RingBuffer(100, s);
        for (long i = 1; i <= 101; i++) {
            buffer.put(i);
        }
    }

    private static Map<Long, Double[]> waitForLog(Section s) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 s in all, because storing runs off the
        // test thread.
        for (int i = 0; i < 100; i++) {
            Map<Long, Double[]> stored = log.getLog(s.toString());
            if (!stored.isEmpty()) {
                return stored;
            }
            Thread.sleep(50);
        }
        // fail never returns. Its generic return type lets it stand as the method's return value.
        return fail("nothing stored");
    }
}
