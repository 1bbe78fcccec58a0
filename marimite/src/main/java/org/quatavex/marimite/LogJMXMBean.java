/*
 * Management interface for logged lap data, registered alongside the live one in start.
 */
package org.quatavex.marimite;

import java.util.Map;

public interface LogJMXMBean{

    public String[] getSectionList();

    public void removeSection(String section);    

    public Map<Long, Double[]> getLog(String section);
}
