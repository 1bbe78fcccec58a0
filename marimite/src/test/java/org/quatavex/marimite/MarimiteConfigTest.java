/*
 * Tests the lifecycle of MarimiteConfig. getConnection fails before start and after stop, and a
 * second start fails while one is running. A restart keeps the data written before stop.
 */
package org.quatavex.marimite;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MarimiteConfigTest {
    @Test
    void startsOnceAndKeepsAnExistingSchema() throws Exception {
        assertThrows(IllegalStateException.class, () -> MarimiteConfig.getConnection());
        MarimiteConfig.start();
        try {
            assertThrows(IllegalStateException.class, () -> MarimiteConfig.start());
            // The nanoTime suffix keeps the section name new in a database left by earlier runs.
            Section s = Section.getInstance("kept" + System.nanoTime(), "b");
            Connection conn = MarimiteConfig.getConnection();
            // The single-argument lookup inserts the section row if it is missing.
            s.getIdAsPersistent(conn);
            conn.close();

            MarimiteConfig.stop();
            assertThrows(IllegalStateException.class, () -> MarimiteConfig.getConnection());
            MarimiteConfig.start();
            // The section stored before the restart is still listed, so start reuses the existing
            // schema.
            assertTrue(Arrays.asList(new LogJMX().getSectionList()).contains(s.toString()));
        } finally {
            MarimiteConfig.stop();
        }
    }
}
