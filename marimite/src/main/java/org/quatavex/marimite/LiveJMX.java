/*
 * Exposes live stopwatch data over JMX by parsing a section name and delegating to Stopwatch's
 * static methods.
 */
package org.quatavex.marimite;

class LiveJMX implements LiveJMXMBean{
    public Long[] getLap(String section){
        try{
            Section s = Section.fromString(section);
            return Stopwatch.get(s);
        }catch(IllegalArgumentException e){
            // An unparseable section name yields null instead of an exception.
            return null;
        }
    }
    
    public String[] getSectionList(){
        return Stopwatch.getSectionSet();
    }
    
    public void removeSection(String section){
        Stopwatch.removeSection(Section.fromString(section));
    }
}
