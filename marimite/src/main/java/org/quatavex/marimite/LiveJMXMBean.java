/*
 * Management interface for live lap data, registered by MarimiteConfig.start.
 */
package org.quatavex.marimite;

public interface LiveJMXMBean{
    public String[] getSectionList();
    public Long[] getLap(String section);
    public void removeSection(String section);
}
