/*
 * Exposes a fixed release timestamp, given in epoch milliseconds, as a shared Date.
 */
package app.prefs;

import java.util.Date;

public abstract class ReleaseInfo {

    public static final Date releaseDate = new Date(1694994733760L);
}
