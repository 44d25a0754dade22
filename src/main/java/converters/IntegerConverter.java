package converters;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes Integer attributes as decimal text.
 */
public final class IntegerConverter implements Transform<Integer> {

    @Override
    public Integer read(String value) throws Exception {
        return Integer.valueOf(value.trim());
    }

    @Override
    public String write(Integer value) throws Exception {
        return value.toString();
    }
}
