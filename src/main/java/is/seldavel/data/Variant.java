/*
 * One stop sequence from the route XML, shared by every variant number listed in var.
 */
package is.seldavel.data;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

@SuppressWarnings("unused")
public final class Variant
{
	@Attribute
	public String var; // comma-separated variant numbers
	
	@ElementList(inline=true)
	public ArrayList<Stop> stop;
}
