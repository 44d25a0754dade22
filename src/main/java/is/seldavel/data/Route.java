/*
 * XML-mapped route: a name from attribute nafn, a var attribute, and inline variant entries.
 */
package is.seldavel.data;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public final class Route
{
    @Attribute(name="nafn")
    public String name;
    @Attribute
    private String var;
    @ElementList(entry="variant", inline=true)
    public ArrayList<Variant> variant;
    
}
