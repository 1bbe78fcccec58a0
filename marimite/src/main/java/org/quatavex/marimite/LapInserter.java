/*
 * Turns one buffer of elapsed times for a section into a single level-1 lap row: the constructor
 * takes a timestamp and a copy of the buffer on the caller's thread, and run, executed later on
 * the inserter executor, sorts the copy, picks the median, 95th-percentile and largest value, then
 * inserts and commits them.
 */
package org.quatavex.marimite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

class LapInserter implements Runnable{
    private final long[] buffer;
    private final int size;
    private final Section section;
    private final Timestamp timestamp;
    
    public LapInserter(long[] buffer, int size, Section section){
        //timestamp fill in  before copy buffer!
        timestamp = new Timestamp(System.currentTimeMillis());
        // Copied so the caller can refill its buffer while this task waits in the queue.
        this.buffer = buffer.clone();
        this.size = size;
        this.section = section;
    }
    
    public void run(){
        // With one sample or none, nothing is written.
        if(size <= 1){
            return;
        }
        Arrays.sort(buffer);
        
        Connection conn = null;
        try{
            conn = MarimiteConfig.getConnection();
            runImpl(conn);
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            if(conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                    //TODO logging
                }
            }
            
        }
    }
    
    private void runImpl(Connection conn) throws SQLException{
        long sectionId = section.getIdAsPersistent(conn);

        final int medIdx = size / 2;
        // Example: size 200 gives median index 100, tail index 190 and worst index 199.
        final int tailIdx = size * 95 / 100;
        
        PreparedStatement insLap = conn.prepareStatement("insert into lap (id, section_id, elapse_med, elapse_med_var, elapse_tail, elapse_tail_var, elapse_worst, elapse_worst_var, sample_date, n_sample) values (NEXT VALUE FOR seq_lap_id, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            
        insLap.setLong(1, sectionId);
        insLap.setDouble(2, buffer[medIdx]);
        // Variances stay zero at level 1; Compressor computes them when merging.
        insLap.setDouble(3, 0);
        insLap.setDouble(4, buffer[tailIdx]);
        insLap.setDouble(5, 0);
        insLap.setDouble(6, buffer[size - 1]);
        insLap.setDouble(7, 0);
        insLap.setTimestamp(8, timestamp);
        insLap.setInt(9, 1);
        insLap.executeUpdate();
        
        try{
            conn.commit();
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }
        insLap.close();
    }
}
