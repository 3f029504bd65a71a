// Backend stand-in (not the vendor's server): a minimal JSON reader and writer (maps, lists, strings, numbers, booleans, null).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
  private final String s;
  private int i;

  private Json(String s) {
    this.s = s;
  }

  /**
   * Blank or null text gives null, and only the first value is read, with any text after it
   * ignored, whereas a JSON document is exactly one value.
   */
  public static Object parse(String text) {
    if (text == null || text.isBlank()) return null;
    Json p = new Json(text);
    return p.value();
  }

  private char next() {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return i < s.length() ? s.charAt(i) : 0;
  }

  private Object value() {
    char c = next();
    if (c == '{') {
      Map<String, Object> m = new LinkedHashMap<>();
      i++;
      if (next() == '}') { i++; return m; }
      do {
        next();
        String k = (String) value();
        next();
        i++;
        m.put(k, value());
      } while (next() == ',' && ++i > 0);
      i++;
      return m;
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>();
      i++;
      if (next() == ']') { i++; return l; }
      do l.add(value()); while (next() == ',' && ++i > 0);
      i++;
      return l;
    }
    if (c == '"') {
      StringBuilder b = new StringBuilder();
      for (i++; s.charAt(i) != '"'; i++) {
        char ch = s.charAt(i);
        if (ch == '\\') {
          ch = s.charAt(++i);
          if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
          else if (ch == 'n') ch = '\n';
          else if (ch == 't') ch = '\t';
          else if (ch == 'r') ch = '\r';
          else if (ch == 'b') ch = '\b';
          else if (ch == 'f') ch = '\f';
        }
        b.append(ch);
      }
      i++;
      return b.toString();
    }
    int st = i;
    while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
    String w = s.substring(st, i);
    if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
    if (w.equals("null")) return null;
    // Other bare words go to Double.valueOf, which also accepts forms JSON numbers lack, such as
    // NaN, Infinity or a trailing d.
    return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
  }

  public static String write(Object o) {
    StringBuilder b = new StringBuilder();
    write(o, b);
    return b.toString();
  }

  private static void write(Object o, StringBuilder b) {
    if (o instanceof Map) {
      b.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        b.append(sep);
        write(String.valueOf(e.getKey()), b);
        b.append(':');
        write(e.getValue(), b);
        sep = ",";
      }
      b.append('}');
    } else if (o instanceof List) {
      b.append('[');
      String sep = "";
      for (Object v : (List<?>) o) { b.append(sep); write(v, b); sep = ","; }
      b.append(']');
    } else if (o instanceof String) {
      b.append('"');
      for (char c : ((String) o).toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    } else {
      b.append(o);
    }
  }
}
