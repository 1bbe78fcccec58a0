/*
 * Rolls up stored timing laps: on each run it visits every section and, starting at level 1,
 * averages the oldest 100 laps of a level into one lap of the next level whenever that level holds
 * at least 200, then deletes the merged rows. run opens a connection, prepares the four statements
 * that every compress call shares, and holds a class-wide lock while runImpl walks the sections.
 * compress recurses, first to drain a crowded level and then to check the level it just fed, so it
 * climbs only while levels stay full enough. Each merge's insert and delete are committed or
 * rolled back together.
 */
package org.quatavex.marimite;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges the oldest N_COMPRESS laps of each sample level into one lap of the next level.
 */
class Compressor implements Runnable{
    /**
     * Laps merged into one; a level is merged only once it holds twice this many, so a level keeps
     * at least this many after a merge.
     */
    private static final int N_COMPRESS = 100;

    /**
     * Selects the oldest laps of one level and section, capped by a limit that run sets once to
     * N_COMPRESS; only the level and section parameters change between compress calls.
     */
    private PreparedStatement selLap;
    private PreparedStatement countLap;
    private PreparedStatement insLap;
    private PreparedStatement delLap;

    /**
     * Opened afresh on each run; getConnection turns auto-commit off, so nothing persists until
     * compress commits.
     */
    private Connection conn = null;
    
    public void run(){
        conn = null;
        try{
            conn = MarimiteConfig.getConnection();
    
            selLap = conn.prepareStatement("select id, section_id, elapse_med, elapse_med_var, elapse_tail, elapse_tail_var, elapse_worst, elapse_worst_var, sample_date, n_sample from lap where n_sample = ? and section_id = ?  order by id limit ?");
            selLap.setInt(3, N_COMPRESS);
            countLap = conn.prepareStatement("select count(*) from lap where n_sample = ? and section_id = ?");
            insLap = conn.prepareStatement("insert into lap (id, section_id, elapse_med, elapse_med_var, elapse_tail, elapse_tail_var, elapse_worst, elapse_worst_var, sample_date, n_sample) values (NEXT VALUE FOR seq_lap_id, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            delLap = conn.prepareStatement("delete from lap where n_sample = ? and section_id = ? and id <= ?");
        
            // Serializes runImpl across all Compressor instances; the statements are prepared
            // before the lock is taken.
            synchronized(Compressor.class){
                runImpl();
            }

            selLap.close();
            countLap.close();
            insLap.close();
            delLap.close();
            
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
    
    private void runImpl() throws SQLException{
        PreparedStatement selSection = conn.prepareStatement("select id from section");
        ResultSet rs = null;

        try{
            rs = selSection.executeQuery();
            while(rs.next()){
                long sectionId = rs.getLong(1);
                // Always starts at level 1; compress climbs to higher levels itself.
                compress(1, sectionId);
            }
        }finally{
            if(rs != null){
                rs.close();
            }
        }
    }
    
    private void compress(int nSample, long sectionId) throws SQLException{

        countLap.setInt(1, nSample);
        countLap.setLong(2, sectionId);
        ResultSet rs = null;
        
        int nLap;
        try{
            rs = countLap.executeQuery();
            if(rs.next()){
                nLap = rs.getInt(1);
                // Example: 150 laps returns here, 200 proceeds to a merge.
                if (nLap < N_COMPRESS * 2){
                    return;
                }
            }else{
                throw new IllegalStateException("never run here.");
            }
        }finally{
            if(rs != null){
                rs.close();
            }
        }
        
        selLap.setInt(1, nSample);
        selLap.setLong(2, sectionId);
        rs = null;
        
        try{
            // The millisecond sum is kept in a BigInteger so adding 100 timestamps cannot overflow
            // a long before averaging.
            BigInteger sumTimestamp = BigInteger.valueOf(0L);
            // Rows arrive in id order, so this ends as the highest id among the merged laps and
            // bounds the delete.
            long lastId = 0L;

            List<Double> elapseMedList = new ArrayList<Double>(N_COMPRESS);
            List<Double> elapseTailList = new ArrayList<Double>(N_COMPRESS);
            List<Double> elapseWorstList = new ArrayList<Double>(N_COMPRESS);


            double sumElapseMed=0;
            double sumElapseTail=0;
            double sumElapseWorst=0;

            double sumVarMed  =0;
            double sumVarTail =0;
            double sumVarWorst=0;
            
            rs = selLap.executeQuery();
            
            while(rs.next()){
                double med = rs.getDouble("elapse_med");
                sumElapseMed += med;
                elapseMedList.add(med);
                sumVarMed += rs.getDouble("elapse_med_var");

                double tail = rs.getDouble("elapse_tail");
                sumElapseTail += tail;
                elapseTailList.add(tail);
                sumVarTail += rs.getDouble("elapse_tail_var");

                double worst  = rs.getDouble("elapse_worst");
                sumElapseWorst += worst;
                elapseWorstList.add(worst);
                sumVarWorst += rs.getDouble("elapse_worst_var");

                Timestamp ts = rs.getTimestamp("sample_date");
                sumTimestamp = sumTimestamp.add(BigInteger.valueOf(ts.getTime()));
                
                lastId   = rs.getLong("id");
            }

            insLap.setLong(1, sectionId);

            // Averages divide by N_COMPRESS, matching the limit of the select.
            Timestamp nts = new Timestamp(sumTimestamp.divide(BigInteger.valueOf(N_COMPRESS)).longValue());
            insLap.setTimestamp(8, nts);

            insLap.setInt(9, nSample + 1);
                        
            double aveElapseMed = sumElapseMed / N_COMPRESS;
            insLap.setDouble(2, aveElapseMed);

            double aveElapseTail=sumElapseTail / N_COMPRESS;
            insLap.setDouble(4, aveElapseTail);

            double aveElapseWorst=sumElapseWorst / N_COMPRESS;
            insLap.setDouble(6, aveElapseWorst);
            
            // Level-1 laps are stored with zero variance, so their spread is computed here from
            // the 100 values; higher levels average the variances already stored.
            if(nSample == 1){
                insLap.setDouble(3, getUnbiasedVariance(elapseMedList  , aveElapseMed));
                insLap.setDouble(5, getUnbiasedVariance(elapseTailList , aveElapseTail));
                insLap.setDouble(7, getUnbiasedVariance(elapseWorstList, aveElapseWorst));                
            }else{
                insLap.setDouble(3, sumVarMed / N_COMPRESS);
                insLap.setDouble(5, sumVarTail / N_COMPRESS);
                insLap.setDouble(7, sumVarWorst / N_COMPRESS);
            }
                
            // Not committed yet; a rollback below undoes this insert along with the delete.
            insLap.executeUpdate();
            
            delLap.setInt(1, nSample);
            delLap.setLong(2, sectionId);
            // Deletes every lap of this level and section with an id up to lastId, which covers
            // the merged rows.
            delLap.setLong(3, lastId);
            
            int deletedCount = delLap.executeUpdate();
            try{
                // Commit only when exactly N_COMPRESS rows were removed; any other count rolls
                // back both the insert and the delete.
                if(deletedCount == N_COMPRESS){
                    conn.commit();
                }else{
                    conn.rollback();
                    //TODO logging
                }
            }catch(SQLException e){
                conn.rollback();
                throw e;
            }
        }finally{
            if(rs != null){
                rs.close();
            }
        }            
        // Example: 350 laps before this merge leaves 250, so the level is merged again; a recount
        // below 200 then stops it.
        if(nLap > N_COMPRESS * 3){
            compress(nSample, sectionId);
        }
        // The new lap may bring the next level to 200, which then merges into level nSample + 2.
        compress(nSample + 1, sectionId);
    }
    
    /**
     * Sample variance with an n - 1 divisor. Example: 1, 2, 3 with ave 2 gives (1 + 0 + 1) / 2 =
     * 1. A one-element list gives 0/0, NaN; compress passes N_COMPRESS values.
     */
    private double getUnbiasedVariance(List<Double> sampleList, double ave){
        double ds = 0;
        for(double sample : sampleList){
            ds += Math.pow((sample - ave), 2);
        }
        return ds / (sampleList.size() - 1);
    }
}
