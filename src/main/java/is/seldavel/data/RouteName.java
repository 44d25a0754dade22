package is.seldavel.data;

import org.simpleframework.xml.Attribute;

public final class RouteName
{
    /**
     * Separator between place names inside name, written with one space on each side.
     */
    private static final char DELIM = '\u00BB';

    @Attribute (name="leid")
    public String name;

    /**
     * The number of the route, like 1 or 3 as displayed on the bus.
     */
    @Attribute 
    public String num;

    /**
     * This is a unique number tied to a specific (sub)route.
     */
    @Attribute 
    public int lid;

    @Attribute
    public int dir;

    public RouteName()
    {
    }

    /**
     * 
     * Returns the short name of the route.
     * @return
     */
    private String getShortName()
    {
        int posStart = name.indexOf(DELIM);
        if(posStart == -1)
        {
            return name;
        }
        else
        {
            int posEnd = name.lastIndexOf(DELIM);

            String start = name.substring(0, posStart - 1).trim();
            String end = name.substring(posEnd + 2).trim();

            String refleid = "";
            if(start.equals(end))
            {
                //A way to find out if the route has an alternate route.
                if(num.equals("A1") || num.equals("A3") || num.equals("A4"))
                {
                    int posEnd2 = name.indexOf(DELIM, posStart + 2);
                    refleid = " " + DELIM + " " + name.substring(posStart + 2, posEnd2 - 1);
                }
            }

            return start + refleid + " - " + end;
        }        
    }

    /**
     * Overload that compares by lid only.
     */
    public boolean equals(RouteName obj)
    {
        return obj != null && obj.lid == lid;
    }

    public String toString()
    {
        return getShortName();
    }
}
