/*
 * Fetches the live bus status document over HTTP and parses it into a BusState. getBusState builds
 * the status URL from MAIN_URL, and getStringFromURL downloads the body as a string. Network and
 * parse failures are logged under TAG and rethrown to the caller.
 */
package is.seldavel.data;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public final class StraetoAPI
{
    /**
     * A compile-time switch; when false, the debug prints are skipped.
     */
    private static final boolean DEBUG=false;

    private static final String TAG=StraetoAPI.class.getSimpleName();

    // The address setting: a system property, so a run can point it elsewhere
    private static final String MAIN_URL=System.getProperty("straeto.url", "http://203.0.113.10/bus/YOUR_API_KEY");

    public static BusState getBusState() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        // Status
        String resource= MAIN_URL+"/status.xml";
        String xml= getStringFromURL(resource);
        BusState result;
        try {
            if (DEBUG)
                System.out.println(resource + " is " + xml.length() + " bytes: " + xml);
            // Throwable is caught only to log it; rethrowing passes the original failure on
            // unchanged.
            result= BusState.readXML(xml);
        } catch(Throwable e) {
            Log.e(TAG, "readXML", e);
            throw e;
        }
        return result;
    }

    private static String getStringFromURL(String path) throws IOException
    {		
		if(DEBUG) {
            System.out.println("getStringFromURL("+path+")");
		}
		int http_code;
		HttpURLConnection connection= (HttpURLConnection)new URL(path).openConnection();
		// Both connecting and reading give up after 20 seconds with an exception.
		connection.setConnectTimeout(20*1000);
		connection.setReadTimeout  (20*1000);
		try {
			// Failures here, such as an unreachable host or a timeout, are logged before being
			// rethrown.
			http_code= connection.getResponseCode();
		} catch(Throwable e) {
			Log.e(TAG, "getResponseCode", e);
			throw e;
		}
		if(http_code==HttpURLConnection.HTTP_OK) {
			// The body is decoded as UTF-8.
			Reader in= new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringWriter sw= new StringWriter(8<<10);
			// Copies in 4 KiB chunks until read returns -1 at the end of the stream. The writer
			// starts at 8 KiB and grows as needed.
			for(char[] buf=new char[4<<10]; ; ) {
				int cbuf= in.read(buf);
				if(cbuf > -1) {
                    sw.write(buf, 0, cbuf);
				} else {
    				break; 				
				}
			}
			in.close();
			connection.disconnect();
			return sw.toString();
		} else {
			// Any status other than 200 ends in an IOException carrying the code.
			throw new IOException("HTTP returned: "+http_code);
		}
	}
}
