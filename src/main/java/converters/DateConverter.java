package converters;

import java.text.DateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes Date attributes in the given format.
 */
public final class DateConverter implements Transform<Date> {

    private final DateFormat format;

    public DateConverter(DateFormat format) {
        this.format = format;
    }

    // DateFormat is not thread-safe, and one converter may serve several readers.
    @Override
    public synchronized Date read(String value) throws Exception {
        return format.parse(value);
    }

    @Override
    public synchronized String write(Date value) throws Exception {
        return format.format(value);
    }
}
