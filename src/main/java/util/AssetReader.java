package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for reading the assets and printing the data read from them.
 */
public final class AssetReader {

    private AssetReader() {}

    /**
     * One item a line.
     */
    public static String listToString(List<?> list) {
        if (list == null)
            return "null";
        StringBuilder builder = new StringBuilder(list.size() * 32);
        for (Object item : list) {
            builder.append(item).append('\n');
        }
        return builder.toString();
    }

    /**
     * One key=value a line.
     */
    public static String mapToString(Map<?, ?> map) {
        StringBuilder builder = new StringBuilder(map.size() * 32);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }

    /**
     * The text before the first delimiter, or the whole text when it has none: "12-A" gives "12".
     */
    public static String textBefore(String text, String delimiter) {
        int pos = text.indexOf(delimiter);
        return pos == -1 ? text : text.substring(0, pos);
    }

    /**
     * Returns early when the thread is interrupted.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean contains(String[] values, String value) {
        for (String s : values) {
            if (s.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Reads the whole stream in the given charset and closes it.
     */
    public static String readString(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8 << 10);
            byte[] buf = new byte[4 << 10];
            for (int n; (n = in.read(buf)) > -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
