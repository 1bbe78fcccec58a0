/*
 * Static lifecycle for marimite: start reads marimite.properties, opens the H2 database once to
 * create the schema, registers the live and log MBeans, and starts a single-thread lap-insert
 * executor and a Compressor scheduled every five seconds. stop reverses this and clears the
 * running flag, which getConnection and QueueLapInserter check before doing anything.
 * exportPlatformMBeanServer is separate and optional; it publishes the platform MBean server over
 * RMI. All settings live in static fields, so one configuration exists per class loader, and start
 * and stop are synchronized against each other.
 */
package org.quatavex.marimite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Manager of marimite.properties.
 */
public class MarimiteConfig {

    /**
     * Volatile because getConnection and QueueLapInserter read it without taking the class lock.
     */
    private static volatile boolean IS_RUNNING = false;

    private static String DB_LOCATION;
    private static String JMX_DOMAIN;
    private static ObjectName LOG_OBJNAME;
    private static ObjectName LIVE_OBJNAME;

    private static final String PK_FILENAME = "marimite.properties";
    
    private static final String PK_DB_LOCATION = "DatabaseLocation";
    private static final String PK_JNDI_NAME = "JNDIName";
    private static final String PK_RMI_PORT = "RMIPort";
    private static final String PK_JMX_DOMAIN_NAME = "MBeanDomainName";

    private static final String JMX_KEY_MONITOR = "monitor";
    private static final String JMX_VALUE_LIVE = "live";
    private static final String JMX_VALUE_LOG  = "log";
    
    private static final String DIR_SQL = "sql/";
    
    /**
     * Created by start and replaced on each restart; stop shuts them down but keeps the
     * references.
     */
    private static ExecutorService EXEC_LAP_INSERTER;
    private static ScheduledExecutorService EXEC_COMPRESSOR;
    
    private static String JMX_SERVICE_URL;
    private static String RMI_PORT;
    
    private static final String JMX_SERVICE_URL_BASE = "service:jmx:rmi:///jndi/rmi://localhost:";
    
    /**
     * Set only by exportPlatformMBeanServer; stop stops it and clears it.
     */
    private static JMXConnectorServer connectorServer = null;

    private static InputStream getPropStream(){
        // Looked up through the thread context class loader, so the file must be visible to that
        // loader; the caller closes the stream.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PK_FILENAME);
        
        if(is == null){
            throw new MissingResourceException("missing property file: " + PK_FILENAME, MarimiteConfig.class.getCanonicalName(), "");
        }
        return is;
    }

    /**
     * Export the platform MBeanServer.
     * @throws IllegalStateException MBeanServer cannot exported.
     */
    public static synchronized void exportPlatformMBeanServer(){
        InputStream is = getPropStream();

        try{
            try{
                Properties p = new Properties();
                p.load(is);
                RMI_PORT = p.getProperty(PK_RMI_PORT);
                JMX_SERVICE_URL = JMX_SERVICE_URL_BASE + RMI_PORT + "/" + p.getProperty(PK_JNDI_NAME);
            }finally{
                is.close();
            }
        }catch(IOException e){
            throw new MissingResourceException("missing property file: " + PK_FILENAME, MarimiteConfig.class.getCanonicalName(), "");
        }
        
        try {
            // A missing or non-numeric RMIPort makes parseInt throw NumberFormatException; a
            // RemoteException, taken as an existing registry on that port, is ignored.
            LocateRegistry.createRegistry(Integer.parseInt(RMI_PORT));
        } catch (RemoteException e) {
            // Do nothing. Already exported.
        }
        
        try {
            JMXServiceURL url = new JMXServiceURL(JMX_SERVICE_URL);
            // A null environment starts the connector with default settings.
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
            connectorServer.start();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("JNDIName or RMIPort seems illegal.", e);
        } catch (IOException e) {
            throw new IllegalStateException("JMXConnectorServer cannot start. Specified RMIPort is in use?", e);
        }
    }

    /**
     * Initialize Marimite.
     * It read marimite.properites and create the schema for H2DB.
     * If something wrong with property files, this method will throw exception.
     * @throws IllegalStateException now running.
     * @throws IllegalArgumentException DB_LOCATION is not valid location string.
     */
    public static synchronized void start(){
        // A second start without stop is rejected, so the MBeans are not registered twice.
        if(IS_RUNNING){
            throw new IllegalStateException("Now running. Stop first.");
        }
        
        InputStream is = getPropStream();

        try{
            try{
                Properties p = new Properties();
                p.load(is);
                JMX_DOMAIN = p.getProperty(PK_JMX_DOMAIN_NAME);
                DB_LOCATION = p.getProperty(PK_DB_LOCATION);
            }finally{
                is.close();
            }
        }catch(IOException e){
            throw new MissingResourceException("missing property file: " + PK_FILENAME, MarimiteConfig.class.getCanonicalName(), "");
        }

        Connection conn = null;
        try{
            Class.forName("org.h2.Driver");
            // This connection serves only schema creation and is closed right after; later work
            // uses getConnection.
            conn = DriverManager.getConnection("jdbc:h2:" + DB_LOCATION, "user", "sa");
        }catch(ClassNotFoundException e){
            throw new IllegalStateException("H2 Database Engine not found.");
        }catch(Exception e){
            throw new IllegalArgumentException(DB_LOCATION + " is not valid location string.", e);
        }

        // Create Schema
        try {
            // Any SQLException from the script is swallowed and start continues; an IOException
            // aborts it.
            executeSQLFile(conn, "createSchema.sql");
        } catch (SQLException e) {
            // Do nothing.
        } catch (IOException e) {
            throw new IllegalStateException("sql/createSchema.sql not found.", e);
        }finally{
            try {
                conn.close();
            } catch (SQLException e) {
                // Do nothing.
            }
        }
        
        // JMX MBean setup
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        LiveJMXMBean stopwatchMbean = new LiveJMX();
        LogJMXMBean logMbean = new LogJMX();
        try{
            LIVE_OBJNAME = new ObjectName(JMX_DOMAIN, JMX_KEY_MONITOR, JMX_VALUE_LIVE);
            LOG_OBJNAME  = new ObjectName(JMX_DOMAIN, JMX_KEY_MONITOR, JMX_VALUE_LOG);
            // Registering a name already in use throws a checked exception, which is rethrown
            // wrapped in a RuntimeException.
            server.registerMBean(stopwatchMbean, LIVE_OBJNAME);
            server.registerMBean(logMbean, LOG_OBJNAME);
        }catch(RuntimeException e){
            throw e;
        }catch(Exception e){
            throw new RuntimeException("JMX seems not working", e);
        }
        
        // LapInserter Setup
        EXEC_LAP_INSERTER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, 
                new LinkedBlockingQueue<Runnable>(EXEC_LAP_INSERTER_CAPACITY), 
                new ThreadPoolExecutor.DiscardPolicy());
        
        // Compressor Setup
        EXEC_COMPRESSOR = Executors.newSingleThreadScheduledExecutor();
        // First run after five seconds, then five seconds after each run ends, so runs on this
        // executor never overlap.
        EXEC_COMPRESSOR.scheduleWithFixedDelay(new Compressor(), 5, 5, TimeUnit.SECONDS);
        
        // Set last, so getConnection keeps failing unless every step above succeeded.
        IS_RUNNING = true;
    }
    
    public static synchronized void stop(){
        if(!IS_RUNNING){
            return;
        }

        // Queued inserts keep running after shutdown; the waits below only limit how long stop
        // waits for them and cancel nothing.
        EXEC_LAP_INSERTER.shutdown();
        EXEC_COMPRESSOR.shutdown();

        try {
            EXEC_LAP_INSERTER.awaitTermination(1, TimeUnit.SECONDS);
            // An interrupt cuts the waits short and is ignored, and stop carries on.
            EXEC_COMPRESSOR.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //Do nothing
        }

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try{
            server.unregisterMBean(LOG_OBJNAME);
            server.unregisterMBean(LIVE_OBJNAME);
        }catch(Exception e){
            // Do nothing
        }

        if(connectorServer != null){
            try {
                connectorServer.stop();
                connectorServer = null;
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Cleared last; until then getConnection keeps serving tasks that are still draining.
        IS_RUNNING = false;
    }
    
    static Connection getConnection() throws SQLException{
        if(!IS_RUNNING){
            throw new IllegalStateException("not initialized");
        }
        // Each call opens a fresh H2 connection that the caller must close; auto-commit is off, so
        // callers commit or roll back themselves.
        Connection conn = DriverManager.getConnection("jdbc:h2:" + DB_LOCATION, "user", "sa");
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * Execute ;テーブル区切りsql file.
     * queryが複数行の場合は一行に連結させておくこと。
     * コメントはsql中に存在不可。
     * @param conn
     * @param filename
     * @throws SQLException
     * @throws IOException
     */
    private static void executeSQLFile(Connection conn, String filename) throws SQLException, IOException{
        Statement statement = conn.createStatement();

        // Loaded through this class's own class loader, unlike the properties file.
        Reader rawReader = new InputStreamReader(MarimiteConfig.class.getClassLoader().getResourceAsStream(DIR_SQL + filename));
        BufferedReader reader = new BufferedReader(rawReader);

        StringBuffer fragment = new StringBuffer();
        String line;
        // Lines are joined without a separator, and a line containing a semicolon ends a
        // statement. Example: "create table t (" then "id int);" becomes "create table t (id
        // int);". Empty lines are skipped, text after the last semicolon is never executed, and
        // all statements run in one batch at the end.
        while ((line = reader.readLine()) != null) {
            if(line.length() == 0){
                continue;
            }
            fragment.append(line);
            if (line.indexOf(";") != -1) { 
                statement.addBatch(fragment.toString());
                fragment = new StringBuffer();
            }
        }
        reader.close(); 

        statement.executeBatch();
        statement.close();
    }
    
    /**
     * Upper bound on lap inserts waiting for the single worker.
     */
    private static final int EXEC_LAP_INSERTER_CAPACITY = 10000;
    
    /**
     * Does nothing while stopped, so buffers handed over before start or after stop are dropped.
     */
    static void QueueLapInserter(LapInserter lapInserter){
        if(!IS_RUNNING){
            return;
        }
        EXEC_LAP_INSERTER.submit(lapInserter);
    }
}
