/*
 * Serves the stored laps over JMX by reading the database on each call. Every method takes a fresh
 * connection from MarimiteConfig and closes it in a finally block. getSectionList turns each row
 * of the section table into its "start - goal" string. getLog parses such a string back into a
 * Section and returns that section's laps keyed by sample time. removeSection deletes a section's
 * laps and then its row, commits, and makes the Section forget its cached id. Any SQLException
 * reaches the caller as an IllegalStateException that carries only the message.
 */
package org.quatavex.marimite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Publishes the laps stored in the database.
 */
class LogJMX implements LogJMXMBean{
    public String[] getSectionList(){
        Connection conn = null;
        try{
            conn = MarimiteConfig.getConnection();
            PreparedStatement selSection = conn.prepareStatement("select start, goal from section");
            ResultSet rs = selSection.executeQuery();
            List<String> r = new ArrayList<String>();
            while(rs.next()){
                // Each row goes through Section.getInstance, so the strings listed here are the
                // same ones that getLog and removeSection accept.
                r.add(Section.getInstance(rs.getString(1), rs.getString(2)).toString());
            }
            selSection.close();
            return r.toArray(new String[r.size()]);
        }catch(SQLException e){
            // Only the message is kept, so a JMX client needs no JDBC classes to receive the
            // error.
            throw new IllegalStateException(e.getMessage());
        }finally{
            close(conn);
        }
    }

    public Map<Long, Double[]> getLog(String section){
        Section s;
        try{
            s = Section.fromString(section);
        }catch(IllegalArgumentException e){
            // An unparsable name such as "a - " gives null rather than an exception. An empty map,
            // in contrast, means a valid section with no stored laps.
            return null;
        }
        Connection conn = null;
        try{
            conn = MarimiteConfig.getConnection();
            PreparedStatement selLap = conn.prepareStatement("select sample_date, elapse_med, elapse_tail, elapse_worst from lap where section_id = ?");
            // With false the lookup does not insert. For a section with no row it yields
            // Section.ID_EMPTY, which matches no lap, so the result is an empty map.
            selLap.setLong(1, s.getIdAsPersistent(conn, false));
            ResultSet rs = selLap.executeQuery();
            // The TreeMap orders laps by sample time in milliseconds. Each value holds the median,
            // tail and worst elapse in that order.
            Map<Long, Double[]> r = new TreeMap<Long, Double[]>();
            while(rs.next()){
                r.put(rs.getTimestamp(1).getTime(), new Double[]{rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)});
            }
            selLap.close();
            return r;
        }catch(SQLException e){
            throw new IllegalStateException(e.getMessage());
        }finally{
            close(conn);
        }
    }

    public void removeSection(String section){
        // A malformed name throws IllegalArgumentException here, before any connection is opened.
        Section s = Section.fromString(section);
        Connection conn = null;
        try{
            conn = MarimiteConfig.getConnection();
            long sectionId = s.getIdAsPersistent(conn, false);
            // Laps are deleted before the section row they point to. One commit covers both
            // deletes.
            PreparedStatement delLap = conn.prepareStatement("delete from lap where section_id = ?");
            delLap.setLong(1, sectionId);
            delLap.executeUpdate();
            delLap.close();
            PreparedStatement delSection = conn.prepareStatement("delete from section where id = ?");
            delSection.setLong(1, sectionId);
            delSection.executeUpdate();
            delSection.close();
            conn.commit();
            // The cached id is dropped only after the commit, so later laps of this section store
            // a new row.
            s.disposeId();
        }catch(SQLException e){
            throw new IllegalStateException(e.getMessage());
        }finally{
            close(conn);
        }
    }

    private static void close(Connection conn){
        if(conn != null){
            try {
                // A failure on close is ignored, so it never hides the result or exception of the
                // calling method.
                conn.close();
            } catch (SQLException e) {
                // Do nothing.
            }
        }
    }
}
