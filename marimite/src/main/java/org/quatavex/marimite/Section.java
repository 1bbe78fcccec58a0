/*
 * Interns each start/end pair in one shared concurrent map so that equal pairs resolve to a single
 * object, and gives each pair a database id that is cached on that object. The pair is written as
 * text "start - end", and fromString parses that text back. getIdAsPersistent first looks the pair
 * up in the section table, where end is stored in the goal column. If the row is missing, it
 * inserts one with a sequence id, commits, and then reads the row back.
 */
package org.quatavex.marimite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class Section {
	public static final long ID_EMPTY = -1L;
	private static final String SPLITTER = " - ";
	/**
	 * Each key maps to itself, so a lookup with a fresh equal pair returns the canonical instance.
	 */
	private final static ConcurrentMap<Section, Section> INSTANCE = new ConcurrentHashMap<Section, Section>();
	
	private final String start;
	private final String end;
	private final int hashCode;
	private long id = ID_EMPTY;
	
	private Section(String start, String end) {
		this.start = start;
		this.end = end;
		// XOR gives the same hash for swapped start and end; equals still tells such pairs apart.
		this.hashCode = start.hashCode() ^ end.hashCode();
	}
	
	public static Section getInstance(String start, String end) {
		final Section temp = new Section(start, end);
		Section r = INSTANCE.get(temp);
		if (null != r)
			return r;
		// Rejecting the splitter stops either part from adding an extra separator to the text that
		// fromString splits.
		if(start.contains(Section.SPLITTER) || end.contains(Section.SPLITTER))
			throw new IllegalArgumentException("must not contain '" + Section.SPLITTER + "'");
		// If another thread interned an equal pair first, putIfAbsent keeps that one, so every
		// caller gets the same object and shares its cached id.
		INSTANCE.putIfAbsent(temp, temp);
		return INSTANCE.get(temp);
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}

	public String getEnd() {
		return end;
	}

	public String getStart() {
		return start;
	}
	
	@Override
	public boolean equals(Object obj) {
		Section s = (Section) obj;
		return  s.start.equals(this.start)
				&&
				s.end.equals(end);
	}	
	
	@Override
	public String toString() {
		return new StringBuilder(start).append(Section.SPLITTER).append(end).toString();
	}
	
	public static Section fromString(String s) {
		// For example, "a - b" splits into "a" and "b" and is interned, while "a - b - c" gives
		// three parts and is rejected.
		String[] ss = s.split(Section.SPLITTER);
		if(ss.length != 2)
			throw new IllegalArgumentException("bad string");
		return getInstance(ss[0], ss[1]);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	// This method is not thread safe nor transaction safe
	public long getIdAsPersistent(Connection conn) throws SQLException {
		return getIdAsPersistent(conn, true);
	}
	
	// This method is not thread safe nor transaction safe
	public long getIdAsPersistent(Connection conn, boolean create) throws SQLException {
		// ID_EMPTY marks an id not yet resolved; once set, no query runs.
		if(getId() != ID_EMPTY)
			return getId();
		final PreparedStatement sidByName = conn.prepareStatement("select id from section where start=? and goal=?");
		sidByName.setString(1, getStart());
		sidByName.setString(2, getEnd());
		ResultSet rs = null;
		try {
			rs = sidByName.executeQuery();
			if (rs.next()) {
				// Caching the id here means later calls return it without querying.
				long r = rs.getLong(1);
				setId(r);
				return r;
			}
		} finally {
			if (rs != null)
				rs.close();
			sidByName.close();
		}
		// With create false, a missing row yields ID_EMPTY and nothing is cached.
		if(!create)
			return ID_EMPTY;
		
		// The id comes from the database sequence, and the commit below ends whatever transaction
		// the connection has open.
		final PreparedStatement insSection = conn.prepareStatement("insert into section (id, start, goal) values (NEXT VALUE FOR seq_section_id, ?, ?)");
		try {
			insSection.setString(1, getStart());
			insSection.setString(2, getEnd());
			insSection.executeUpdate();
			
			try {
				conn.commit();
			} catch(SQLException e) {
				// Rolls back the failed commit before passing the error on.
				conn.rollback();
				throw e;
			}
		} finally {
			insSection.close();
		}
		// Reads back the row just inserted so the id is cached on this instance.
		return getIdAsPersistent(conn);
	}

	/**
	 * Clears the cached id, so the next getIdAsPersistent call queries the database again.
	 */
	public void disposeId() {
		id = ID_EMPTY;
	}
}
