/*
 * Loads game images, raw data blocks and localized strings from packed resource files and keeps
 * them in static caches. load reads an offset table from pack "r0", decodes every image and raw
 * entry into memory, then reads the string table of the language chosen by game variable 2. A zero
 * offset moves the pack number up for that entry and those after it, and a negative offset marks
 * an entry kept in its own file whose length is the negated value. One pack stream and one string
 * stream stay open with their read positions, so forward reads skip ahead instead of reopening.
 * load must run first, because the other methods use instance and the offset tables, and
 * releaseStreams closes both streams.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceManager {
  private static ResourceManager instance;
  /**
   * Indices 0–104 are images and 105–112 raw entries; from index 113 on, getResourceLength reads
   * end offsets indexed by pack number.
   */
  private static int[] offsets;
  private static int[] stringOffsets;
  /**
   * Byte position of resourceStream inside its pack, or -2 when that stream must not be reused.
   */
  private static int streamPosition = -2;
  private static DataInputStream resourceStream;
  private static String currentResourceName;
  /**
   * Id of the string that stringStream currently sits before, or -2 when that position is unknown.
   */
  private static int stringIndex = -2;
  private static DataInputStream stringStream;
  private static Image[] images;
  private static String[] strings;
  private static byte[][] rawEntries;
  private static String[] languageNames;
  private static String[] languageCodes;
  private static int currentLanguage = 0;
  /**
   * Characters that fixBidi treats as part of a number run.
   */
  private static final char[] numericSymbols = {'#', '−', '-'};

  private ResourceManager() {
  }

  // Resource ids: low 15 bits are the entry index, bits 16+ the pack file number,
  // the sign bit marks an entry stored in its own file.
  public static void load() {
    if (instance == null) {
      instance = new ResourceManager();
    }

    try {
      // Pack number for the entries being loaded; it only grows as zero offsets are met in table
      // order.
      int fileIndex = 0;
      currentResourceName = "r" + 0;
      InputStream stream = instance.getClass().getResourceAsStream(currentResourceName);
      resourceStream = new DataInputStream(stream);
      offsets = new int[114];

      for (int i = 0; i < offsets.length; ++i) {
        offsets[i] = resourceStream.readInt();
      }

      // The table is 114 ints, so the stream now sits at byte 456 of r0 and the first pack read
      // can skip forward from there.
      streamPosition = offsets.length * 4;
      images = new Image[105];

      for (int i = 0; i < 105; ++i) {
        if (offsets[i] >= 0) {
          if (offsets[i] == 0) {
            ++fileIndex;
          }

          // Pack-stored entries are read in table order, so each read continues the open stream
          // instead of reopening it.
          images[i] = getImage(i | (fileIndex << 16));
        }
      }

      rawEntries = new byte[8][];

      for (int i = 105; i < 113; ++i) {
        if (offsets[i] >= 0) {
          if (offsets[i] == 0) {
            ++fileIndex;
          }

          rawEntries[i - 105] = getRawBytes(i | (fileIndex << 16));
        }
      }

      // Entries in their own files are read last; each opens and closes its own stream and resets
      // streamPosition to -2.
      for (int i = 0; i < 105; ++i) {
        if (offsets[i] < 0) {
          images[i] = getImage(i | 0x80000000);
        }
      }

      for (int i = 105; i < 113; ++i) {
        if (offsets[i] < 0) {
          rawEntries[i - 105] = getRawBytes(i | 0x80000000);
        }
      }

      stringIndex = -2;
      strings = new String[137];
      stringOffsets = new int[137];
      // Variable 4 is set to 0 after the strings are read; getFormattedString tests it to decide
      // bracket swapping.
      loadLanguage(GameState.getVariable(2));
      GameState.setVariable(4, 0);
    } catch (Exception ex) {
    }
  }

  public static byte[] getRawBytes(int id) {
    byte[] data = null;
    if (id != -1) {
      // The low 15 bits give the table index; entries from 105 on may already be cached and are
      // then returned as they are.
      if ((id & Short.MAX_VALUE) >= 105) {
        data = rawEntries[(id & Short.MAX_VALUE) - 105];
      }

      if (data == null) {
        try {
          // Bits 16–30 give the pack number once the sign bit is masked off, e.g. id 0x00020007
          // gives pack 2, index 7.
          int fileIndex = (id & Integer.MAX_VALUE) >> 16;
          DataInputStream stream;
          // Reuse the open pack stream when the entry lies ahead of the current position
          if (streamPosition != -2 && offsets[id & Short.MAX_VALUE] >= streamPosition && currentResourceName.equals("r" + fileIndex) && (id & Integer.MIN_VALUE) == 0) {
            resourceStream.skipBytes(offsets[id & Short.MAX_VALUE] - streamPosition);
            stream = resourceStream;
          } else {
            if (resourceStream != null) {
              resourceStream.close();
              resourceStream = null;
            }

            currentResourceName = "r" + fileIndex;
            stream = openStream(id);
          }

          // The buffer is sized from the offset table; streamPosition is set after the read from
          // the entry's offset and length.
          data = new byte[getResourceLength(id)];
          stream.readFully(data);
          // A pack stream is kept open at the end of this entry, e.g. offset 1000 plus 200 bytes
          // leaves streamPosition at 1200.
          if ((id & Integer.MIN_VALUE) == 0) {
            streamPosition = offsets[id & Short.MAX_VALUE] + data.length;
            resourceStream = stream;
          } else {
            streamPosition = -2;
            stream.close();
          }
        } catch (Exception e) {
        }
      }
    }

    return data;
  }

  public static DataInputStream openStream(int id) {
    DataInputStream stream = null;
    if (id != -1) {
      try {
        // Cached raw entries are served from memory, so no file is opened.
        if ((id & Short.MAX_VALUE) >= 105) {
          int rawIndex = (id & Short.MAX_VALUE) - 105;
          if (rawEntries[rawIndex] != null) {
            stream = new DataInputStream(new ByteArrayInputStream(rawEntries[rawIndex]));
          }
        }

        if (stream == null) {
          String name;
          if ((id & Integer.MIN_VALUE) != 0) {
            // An own-file entry is named by its decimal index, e.g. id 0x80000069 opens "105".
            name = "" + (id & Short.MAX_VALUE);
          } else {
            name = "r" + ((id & Integer.MAX_VALUE) >> 16);
          }

          InputStream in = instance.getClass().getResourceAsStream(name);
          stream = new DataInputStream(in);
          // Only pack streams skip to the entry offset; an own-file entry starts at byte 0.
          if ((id & Integer.MIN_VALUE) == 0) {
            stream.skipBytes(offsets[id & Short.MAX_VALUE]);
          }
        }
      } catch (Exception e) {
      }
    }

    // The returned stream is not tracked, so the shared position is cleared to stop getRawBytes
    // skipping on a stale stream.
    streamPosition = -2;
    return stream;
  }

  public static Image getImage(int id) {
    Image image = null;
    if (id != -1) {
      // Images decoded in load are returned from the cache; otherwise the bytes are decoded now,
      // and on any exception null is returned.
      image = images[id & Short.MAX_VALUE];
      if (image == null) {
        byte[] data = getRawBytes(id);

        try {
          image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
      }
    }

    return image;
  }

  public static int getResourceLength(int id) {
    int size = 0;
    if (id != -1) {
      int index = id & Short.MAX_VALUE;
      if ((id & Integer.MIN_VALUE) == 0) {
        int next;
        // Own-file entries (negative offsets) are stepped over to find the next pack-stored entry.
        for (next = index + 1; offsets[next] < 0; ++next) {
        }

        // A larger next offset means the same pack; otherwise the pack's end offset is used. E.g.
        // offsets 300, -40, 700 give entry 5 a length of 400.
        if (next < 113 && offsets[next] > offsets[index]) {
          size = offsets[next] - offsets[index];
        } else {
          size = offsets[113 + ((id & Integer.MAX_VALUE) >> 16)] - offsets[index];
        }
      } else {
        // An own-file entry stores its length negated, so -40 gives 40 bytes.
        size = -offsets[index];
      }
    }

    return size;
  }

  /**
   * Both positions go back to -2 so the next reads reopen their files.
   */
  public static void releaseStreams() {
    try {
      if (resourceStream != null) {
        streamPosition = -2;
        resourceStream.close();
        resourceStream = null;
      }

      if (stringStream != null) {
        stringIndex = -2;
        stringStream.close();
        stringStream = null;
      }
    } catch (Exception e) {
    }
  }

  public static String[] getLanguageNames() {
    if (languageNames == null) {
      int i = 0;
      Vector names = new Vector();
      Vector codes = new Vector();

      try {
        // Probes l0, l1, … until a file is missing; each file starts with its code and then its
        // name as UTF strings.
        while (true) {
          InputStream stream = instance.getClass().getResourceAsStream("l" + i);
          if (stream == null) {
            break;
          }

          if (stringStream != null) {
            stringStream.close();
          }
          stringStream = new DataInputStream(stream);
          codes.addElement(stringStream.readUTF());
          names.addElement(stringStream.readUTF());
          stringStream.close();
          stringStream = null;
          ++i;
        }
      } catch (IOException e) {
      }

      languageNames = new String[names.size()];

      for (i = 0; i < languageNames.length; ++i) {
        languageNames[i] = (String) names.elementAt(i);
      }

      // Codes are cut to their first two characters.
      int codeLength = 2;
      languageCodes = new String[codes.size()];

      for (i = 0; i < languageCodes.length; ++i) {
        languageCodes[i] = ((String) codes.elementAt(i)).substring(0, codeLength);
      }

      // stringStream was replaced here, so the position of any lazy string read is lost.
      stringIndex = -2;
    }

    return languageNames;
  }

  public static void loadLanguage(int languageIndex) {
    try {
      InputStream stream = instance.getClass().getResourceAsStream("l" + languageIndex);
      // If the file is missing, the current language and its strings stay as they are.
      if (stream == null) {
        return;
      }

      if (stringStream != null) {
        stringStream.close();
      }
      stringStream = new DataInputStream(stream);
      // Skips the language code header, then the name, to reach the offset table.
      stringStream.skipBytes(7);
      stringStream.readUTF();

      int i;
      // Each entry is the byte position of that string id inside the language file.
      for (i = 0; i < stringOffsets.length; ++i) {
        stringOffsets[i] = stringStream.readInt();
      }

      // Strings are all read here and are never bracket-swapped; lazy reads, only for entries left
      // null, swap brackets when variable 4 is 1.
      for (i = 0; i < strings.length; ++i) {
        strings[i] = stringStream.readUTF();
      }

      stringIndex = -2;
      currentLanguage = languageIndex;
    } catch (Exception e) {
    }
  }

  private static String replaceOnce(String text, String searchString, String replacement) {
    int index = text.indexOf(searchString);
    if (index >= 0) {
      text = text.substring(0, index) + replacement + text.substring(index + searchString.length());
    }

    return text;
  }

  /**
   * Both string getters are synchronized because they share stringStream and its position.
   */
  public static synchronized String getString(int id) {
    return getFormattedString(id, null);
  }

  public static synchronized String getFormattedString(int id, String[] data) {
    String string = null;
    if (id != -1) {
      try {
        string = strings[id];
        if (string == null) {
          // The stream sits at the start of string stringIndex, so it skips the gap, e.g. offsets
          // 500 and 560 give a skip of 60.
          if (stringIndex != -2 && id >= stringIndex) {
            stringStream.skipBytes(stringOffsets[id] - stringOffsets[stringIndex]);
          } else {
            if (stringStream != null) {
              stringStream.close();
              stringStream = null;
            }

            InputStream stream = instance.getClass().getResourceAsStream("l" + currentLanguage);
            stringStream = new DataInputStream(stream);
            stringStream.skipBytes(stringOffsets[id]);
          }

          string = stringStream.readUTF();
          if (GameState.getVariable(4) == 1) {
            string = swapBrackets(string);
          }

          // After the read, the stream sits at the start of the next id; 136 is the last id, so no
          // position is kept after it.
          if (id < 136) {
            stringIndex = id + 1;
          } else {
            stringIndex = -2;
          }

          strings[id] = string;
        }

        // One argument fills "%U"; several fill "%0U", "%1U", … in order, each only at its first
        // place.
        if (data != null) {
          if (data.length == 1) {
            string = replaceOnce(string, "%U", data[0]);
          } else {
            for (int i = 0; i < data.length; ++i) {
              string = replaceOnce(string, "%" + i + "U", data[i]);
            }
          }
        }

        // Applied on every call and not cached, so stored strings keep their original order.
        string = fixBidi(string);
      } catch (Exception e) {
      }
    }

    return string;
  }

  public static String[] getLanguageCodes() {
    if (languageCodes == null) {
      getLanguageNames();
    }

    return languageCodes;
  }

  // For Arabic text, reverses each run of digits and numeric symbols in place.
  public static String fixBidi(String string) {
    StringBuffer sb = new StringBuffer();
    int si = 0;
    // Only the first character decides whether the text is Arabic (U+0600–U+06FF); on an empty
    // string this throws, and getFormattedString then returns the text unconverted.
    char c = string.charAt(0);
    if (c >= 0x600 && c <= 0x6ff) {
      int i = 0;

      while (i < string.length()) {
        if (Character.isDigit(string.charAt(i)) || isNumericSymbol(string.charAt(i))) {
          while (i < string.length() && (Character.isDigit(string.charAt(i)) || isNumericSymbol(string.charAt(i)))) {
            if (sb.length() == 0) {
              si = i;
            }

            sb.append(string.charAt(i));
            ++i;
          }

          // A run that reaches the end is spliced in reversed, and the loop ends because i equals
          // the length.
          if (i == string.length() && sb.length() != 0 && sb != null) {
            sb = sb.reverse();
            string = string.substring(0, si) + sb + string.substring(i);
            sb = null;
          } else {
            if (sb.length() != 0) {
              sb = sb.reverse();
              string = string.substring(0, si) + sb + string.substring(i);
              sb = new StringBuffer();
              // Together with the next increment this leaves i on the character that ended the
              // run, which the next pass skips; e.g. a run "12" becomes "21".
              --i;
            }

            ++i;
          }
        } else {
          ++i;
        }
      }
    }

    return string;
  }

  private static boolean isNumericSymbol(char c) {
    for (int i = 0; i < numericSymbols.length; ++i) {
      if (c == numericSymbols[i]) {
        return true;
      }
    }

    return false;
  }

  public static String swapBrackets(String string) {
    // '}' is used as a placeholder, so any '}' already in the text also ends up as ']'.
    string = string.replace('[', '}');
    string = string.replace(']', '[');
    string = string.replace('}', ']');
    return string;
  }
}
