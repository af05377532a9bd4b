/*
 * Loads resources by int id, either as standalone classpath files or as entries inside packed
 * files. A packed file's index of ids and offsets is read when that file is first needed. Entries
 * are read forward from one shared stream, and the file is reopened when a wanted entry lies
 * behind the current position. Bytes and decoded strings are cached under the low 15 bits of the
 * id. readIndex must run before ids are resolved through res or before a language is chosen with
 * selectFile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings {
  // No file's index is read yet, so the first packed read of any file, 0 included, reads it.
  private static int file = -1;
  private static int dataLength;
  /**
   * Byte position of dataStream inside the open packed file.
   */
  private static int dataOffset;
  private static int[] entryIds;
  /**
   * Holds one more element than entryIds, so entry k spans entryOffsets[k] up to
   * entryOffsets[k+1].
   */
  private static int[] entryOffsets;
  private static DataInputStream dataStream;
  private static byte[] entryBytes;
  private static byte[] copyBuffer = new byte[128];
  /**
   * Holds byte[] or String values; ids that share their low 15 bits share one slot.
   */
  private static Hashtable cache = new Hashtable();
  public static int loadIndex;
  /**
   * When set, a cached value is removed on its first read and nothing new is cached.
   */
  public static boolean discardAfterUse;
  public static boolean loadPaused;
  public static boolean debugMode;
  public static String[] names;
  public static String[] descriptions;
  private static int[] fileIndexes;
  public static int[] res;
  public static int currentFileIndex;

  /**
   * Reads a count and that many ints into res, then a byte count of languages, each with a name, a
   * description and a packed-file index.
   */
  public static void readIndex() {
    try {
      DataInputStream stream;
      res = new int[(stream = openEntry(538378563)).readInt()];
      for (int i = 0; i < res.length; i++) {
        res[i] = stream.readInt();
      }
      int count;
      names = new String[count = stream.readUnsignedByte()];
      descriptions = new String[count];
      fileIndexes = new int[count];
      for (int i = 0; i < count; i++) {
        names[i] = stream.readUTF();
        descriptions[i] = stream.readUTF();
        fileIndexes[i] = stream.readInt();
      }
      stream.close();
    } catch (IOException exception) {
    }
  }

  public static void selectFile(String name) {
    if ("multi".equals(name)) {
      currentFileIndex = -1;
    } else {
      // Searches from the end down to index 1, so a name that is not found leaves index 0.
      currentFileIndex = names.length;
      while (--currentFileIndex > 0 && !names[currentFileIndex].equals(name)) {
      }
    }
    cache.clear();
  }

  /** Selects the named language file, or none (so the language list is offered) when null. */
  public static void setLocale(String name) {
    selectFile(name == null ? "multi" : name);
  }

  public static byte[] getBytes(int id) {
    // Ids of this type are indirect: their low 15 bits index res, which holds the real id.
    if ((id & 0x1f000000) == 100663296) {
      id = res[id & 0x7fff];
    }
    Object value;
    if ((value = getCached(id)) instanceof byte[]) {
      return (byte[]) value;
    }
    byte[] bytes = null;
    DataInputStream stream;
    if ((stream = openEntry(id)) != null) {
      try {
        // Packed entries are already fully in memory.
        if (entryBytes != null) {
          bytes = entryBytes;
          stream.close();
        } else if (dataLength >= 0) {
          bytes = ByteIo.readBytes(stream, dataLength);
        } else {
          // Standalone resources have no known length and are copied 128 bytes at a time.
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          int read;
          while ((read = stream.read(copyBuffer)) != -1) {
            buffer.write(copyBuffer, 0, read);
          }
          bytes = buffer.toByteArray();
          buffer.close();
          stream.close();
        }
        putCached(id, bytes);
      } catch (IOException e) {
      }
    }
    return bytes;
  }

  public static DataInputStream openStream(int id) {
    if ((id & 0x1f000000) == 100663296) {
      id = res[id & 0x7fff];
    }
    Object value;
    if ((value = getCached(id)) instanceof byte[]) {
      dataLength = (entryBytes = (byte[]) value).length;
      return new DataInputStream(new ByteArrayInputStream(entryBytes));
    } else {
      return openEntry(id);
    }
  }

  // Entries with bit 0x20000000 live inside a packed file; others are standalone resources.
  private static DataInputStream openEntry(int id) {
    dataLength = -1;
    entryBytes = null;
    try {
      if ((id & 0x20000000) != 0) {
        // Bits 16 to 23 name the packed file, and 255 stands for the current language file.
        int fileIndex = id >>> 16 & 0xff;
        int entryId = id & 0x7fff;
        if (fileIndex == 255) {
          fileIndex = fileIndexes[currentFileIndex] & 0x7fff;
        }
        if (fileIndex != file) {
          readFileIndex(fileIndex);
        }
        int entry = entryIds.length;
        while (--entry >= 0 && (entryIds[entry] & 0x7fff) != entryId) {
        }
        int start = entryOffsets[entry];
        int size = entryOffsets[entry + 1] - start;
        if (start < dataOffset) {
          readFileIndex(fileIndex);
        }
        // skip can move fewer bytes than asked, so the loop repeats until it reaches the entry.
        for (int skip = start - dataOffset; skip > 0; skip -= (int) dataStream.skip(skip)) {
        }
        if (size == 0) {
          // An empty entry becomes a single zero byte, which getString turns into "".
          entryBytes = new byte[1];
        } else {
          entryBytes = ByteIo.readBytes(dataStream, size);
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(entryBytes));
        dataOffset = entryOffsets[entry + 1];
        return stream;
      } else {
        String path;
        InputStream resourceAsStream;
        // The path is "/" plus the low 15 bits in hex: for example, low bits 0x1a give "/1a".
        if ((resourceAsStream = (path = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7fff)).toString()).getClass().getResourceAsStream(path)) == null) {
          return null;
        }
        return new DataInputStream(resourceAsStream);
      }
    } catch (IOException exception) {
      return null;
    } catch (OutOfMemoryError error) {
      if (cache.size() > 0) {
        cache.clear();
        // The stream may already have moved past dataOffset, so the retry reopens the file.
        file = -1;
        return openEntry(id);
      } else {
        throw error;
      }
    }
  }

  /**
   * The header is read in order: flags, an entry count, an optional base id, each entry's id and
   * offset, then a final int end offset. dataOffset counts the bytes consumed, for example
   * 4+6+4+6=20 for three short offsets with explicit ids.
   */
  private static void readFileIndex(int fileIndex) {
    try {
      if (dataStream != null) {
        dataStream.close();
      }
      int flags;
      int useBase = ((flags = (dataStream = openStream(file = fileIndex & 0x7fff)).readUnsignedShort()) & 0x8000) != 0 ? 1 : 0;
      int wide = (flags & 0x4000) != 0 ? 1 : 0;
      int count;
      entryIds = new int[count = dataStream.readUnsignedShort()];
      entryOffsets = new int[count + 1];
      dataOffset = 4 + (count << 1) + 4;
      if (wide != 0) {
        dataOffset += count << 1;
      }
      int base = 0;
      if (useBase != 0) {
        base = dataStream.readUnsignedShort();
        dataOffset += 2;
      }
      for (int k = 0; k < count; k++) {
        if (useBase != 0) {
          entryIds[k] = base + k;
        } else {
          entryIds[k] = dataStream.readUnsignedShort();
          dataOffset += 2;
        }
        // Tags each id with its file and the packed bit, so it can be passed straight to
        // openEntry.
        entryIds[k] |= file << 16 | 0x20000000;
        entryOffsets[k] = wide != 0 ? dataStream.readInt() : dataStream.readUnsignedShort();
      }
      entryOffsets[count] = dataStream.readInt();
    } catch (IOException exception) {
    }
  }

  public static String getString(int id) {
    // Debug mode returns language-file ids as their numbers.
    if (debugMode && (id & 0x20000000) != 0 && (id >>> 16 & 0xff) == 255) {
      return String.valueOf(id);
    }
    if (id != 0 && id != 32767) {
      try {
        Object value;
        if ((value = getCached(id)) instanceof String) {
          return (String) value;
        }
        byte[] bytes;
        // Bytes cached by getBytes are decoded here, and the cache entry is replaced with the
        // String.
        if (value instanceof byte[]) {
          bytes = (byte[]) value;
        } else {
          bytes = getBytes(id);
        }
        String text;
        if (bytes.length == 1 && bytes[0] == 0) {
          text = "";
        } else {
          text = new String(bytes, "UTF-8");
        }
        putCached(id, text);
        return text;
      } catch (Exception exception) {
        return null;
      }
    }
    return null;
  }

  public static int[] getIntArray(int id) {
    // This type holds a short count followed by that many ints.
    if ((id & 0x1f000000) == 83886080) {
      try {
        DataInputStream stream = openStream(id);
        short count;
        int[] values = new int[count = stream.readShort()];
        for (int j = 0; j < count; j++) {
          values[j] = stream.readInt();
        }
        stream.close();
        return values;
      } catch (Exception exception) {
      }
    }
    if ((id & 0x1f000000) == 134217728) {
      // This type reads a packed file's index and returns the ids of all its entries.
      readFileIndex(id);
      int[] values = new int[entryIds.length];
      System.arraycopy(entryIds, 0, values, 0, entryIds.length);
      return values;
    } else {
      return new int[]{id};
    }
  }

  public static byte[][] getAllBytes(int[] ids) {
    byte[][] result = new byte[ids.length][];
    loadIndex = 0;
    // loadIndex is public so other code can follow progress; a pause is polled every 100 ms, and
    // the thread yields every fifth item.
    while (loadIndex < ids.length) {
      while (loadPaused) {
        FrameTimer.sleep(100L);
      }
      result[loadIndex] = getBytes(ids[loadIndex]);
      if (loadIndex % 5 == 0) {
        Thread.yield();
      }
      loadIndex++;
    }
    return result;
  }

  public static void releaseResources(int[] ids) {
    for (int i = 0; i < ids.length; i++) {
      // Ids with bit 0x40000000 set are kept in the cache.
      if ((ids[i] & 0x40000000) == 0) {
        release(ids[i]);
      }
    }
  }

  public static void release(int id) {
    cache.remove(new Integer(id & 0x7fff));
  }

  private static Object getCached(int id) {
    Integer key = new Integer(id & 0x7fff);
    Object value;
    if ((value = cache.get(key)) != null && discardAfterUse) {
      cache.remove(key);
    }
    return value;
  }

  private static void putCached(int id, Object value) {
    if (!discardAfterUse && value != null) {
      cache.put(new Integer(id & 0x7fff), value);
    }
  }
}
