/*
 * String helpers for numbered placeholder substitution, splitting on a separator character and
 * lenient boolean parsing.
 */
import java.util.Vector;

public final class Formatter {
  /**
   * Each args[i] replaces every "%is": for example, "%0s of %1s" with {"3","5"} gives "3 of 5".
   * Any "%s" left afterwards becomes "s".
   */
  public static String replaceArgs(String text, String[] args) {
    for (int index = 0; index < args.length; index++) {
      text = replaceAll(text, new StringBuffer().append("%").append(index).append("s").toString(), args[index]);
    }
    return replaceAll(text, "%s", "s");
  }

  public static String replaceAll(String text, String target, String replacement) {
    // A null replacement removes the target.
    if (replacement == null) {
      replacement = "";
    }
    // The search goes on after each replacement, so text put in is not searched again.
    int pos = 0;
    while ((pos = text.indexOf(target, pos)) != -1) {
      text = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + target.length())).toString();
      pos += replacement.length();
    }
    return text;
  }

  public static String[] toArray(Vector words) {
    String[] strings = new String[words.size()];
    words.copyInto(strings);
    return strings;
  }

  public static boolean parseBoolean(String value) {
    // Accepts "true" in any case, or exactly "1"; null and all other values give false.
    if (value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
      return true;
    }
    return false;
  }

  /**
   * The separator is a character code. "a b" split on ' ' gives {"a","b"}, two separators in a row
   * give an empty word, and empty text gives one empty string.
   */
  public static String[] splitWords(String text, int separator) {
    Vector words = new Vector();
    int start;
    int spaceIndex;
    for (start = 0; (spaceIndex = text.indexOf(separator, start)) != -1; start = spaceIndex + 1) {
      words.addElement(text.substring(start, spaceIndex));
    }
    words.addElement(text.substring(start));
    return toArray(words);
  }
}
