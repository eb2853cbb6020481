/*
 * Reads Windows registry data by running reg query on a key under HKCU or HKLM and parsing the
 * text it prints. readString picks one named value from that output. readStringSubKeys returns the
 * last path segment of each child key line. Empty output, an ERROR banner or a failed command
 * gives null. Two helpers convert a leading key handle between Integer and Long, and turn an int
 * or long array into Longs.
 */
package oracle.dbtools.raptor.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Windows registry helpers: converts registry key handles between Integer and Long,
 * and reads registry values and sub keys through the reg.exe command.
 */
public class WindowsUtility {
  public final static int HKEY_CURRENT_USER = 0x80000001;
  public final static int HKEY_LOCAL_MACHINE = 0x80000002;
  /**
   * Never changed in this class, so toJdk11 converts a leading Long to Integer.
   */
  private static boolean jdk11Style = false;
 
  private WindowsUtility() {}
  
  /**
   * Changes element 0 in place and returns the same array; e.g. Long 2147483649 narrows through
   * intValue to Integer -2147483647, which equals HKEY_CURRENT_USER.
   */
  public static Object[] toJdk11(Object[] inParams) {
    if (inParams == null) {
        return null;
    }
    if(!jdk11Style) {
        if (inParams[0] instanceof Long) {
            inParams[0] = ((Long) inParams[0]).intValue();
        }
        return inParams;
    } else {
        if (inParams[0] instanceof Integer) {
            inParams[0] = (long) (((Integer) inParams[0]).intValue());
        }
        return inParams;
    }
  }
  
  /**
   * Widens an int[] or copies a long[] into boxed Longs; e.g. int[]{1,2} gives {1L,2L}. Any other
   * type prints a stack trace and returns null.
   */
  public static Long[] longArrayToInt(Object o) {
      if (o == null) {
          return null;
      }
      if (o instanceof int[]) {
          ArrayList<Long> allL = new ArrayList<Long>();
          for (long l : (int[]) o) {
              allL.add(Long.valueOf(l));
          }
          return allL.toArray(new Long[allL.size()]);
      } else if (o instanceof long[]) {
          ArrayList<Long> allL = new ArrayList<Long>();
          for (long l : (long[]) o) {
              allL.add(Long.valueOf(l));
          }
          return allL.toArray(new Long[allL.size()]);
      } else {
          new Exception().printStackTrace();
          return null;
      }
  }
    
  public static String readString(int hkey, String key, String valueName) throws Exception {
      String raw = readRegistry(hkey, key);
      return findValue(raw, valueName);
  }
  
  public static List<String> readStringSubKeys(int hkey, String key) throws Exception {
      String raw = readRegistry(hkey, key);
      return findKeys(key, raw);
  }
  
  /* command-line alternative to enumerate key's values
  c:\> reg query <FULL KEY>
      access to HKLM
      c:\> reg query HKLM\SOFTWARE\ODBC\ODBCINST.INI
  */
  private static String readRegistry(int hkey, String key) throws Exception {
      String result = null;
      try {
          StringBuilder cmd = new StringBuilder();
          cmd.append("reg query \"");
          // Any handle other than the two constants adds no root prefix.
          switch (hkey) {
              case HKEY_CURRENT_USER: {
                  cmd.append("HKCU\\");
                  break;
              }
              case HKEY_LOCAL_MACHINE: {
                  cmd.append("HKLM\\");
                  break;
              }
          }
          // E.g. HKLM with SOFTWARE\ODBC builds reg query "HKLM\SOFTWARE\ODBC".
          cmd.append(key).append('"');
          Process process = Runtime.getRuntime().exec(cmd.toString());
          try (InputStream in = process.getInputStream()) {
              StringBuilder sb = new StringBuilder();
              int c;
              // Each byte becomes one char, and only standard output is read.
              while ((c = in.read()) != -1) {
                  sb.append((char)c);
              }
              result = sb.toString();
          } finally {
              process.destroy();
          }
      } catch (Exception e) { }
      return result;
  }

  private static String findValue(String raw, String valueName) {
      String value = null;
      String[] lines = toLines(raw);
      if (lines == null) {
          return null;
      }
      for (String line : lines) {
          line = line.trim();
          if (line.startsWith("HKEY_")) {
              continue; // SKIP HKEY KEY LINE
          }
          // The groups are name, type and data. The lazy first group lets a name contain spaces up
          // to the REG_ token; e.g. "Driver    REG_SZ    C:\x.dll" gives name Driver and data
          // C:\x.dll.
          Pattern p = Pattern.compile("(.*?)\\s+(REG_\\S*)\\s+(.*)");
          Matcher m = p.matcher(line);
          if (m.find()) {
            if(m.group(1).equals(valueName)) {
              value = m.group(3);
              break;
            }
          }
      }
      return value;
  }
  
  private static List<String> findKeys(String parentAbsoluteKey, String raw) {
      List<String> keys = new ArrayList<String>();
      String[] lines = toLines(raw);
      if (lines == null) {
          return null;
      }
      for (String line : lines) {
          // Child keys are header lines that do not end with the queried key itself; e.g. for
          // SOFTWARE\ODBC, the line HKEY_LOCAL_MACHINE\SOFTWARE\ODBC\ODBCINST.INI yields
          // ODBCINST.INI.
          if (line.trim().startsWith("HKEY_") && !line.endsWith(parentAbsoluteKey)) {
              int idx = line.lastIndexOf("\\");
              if (idx >= 0) {
                  String key = line.substring(idx+1);
                  keys.add(key);
              }
          }
      }
      return keys;
  }
  
  private static String[] toLines(String raw) {
      if (raw == null || raw.isEmpty()) {
          return null;
      }
      // Splits on the JVM line separator, so output using other line endings stays one line.
      String[] lines = raw.split(System.getProperty("line.separator"));
      // reg signals failure with a first line starting with ERROR, which is treated like empty
      // output.
      if (lines != null && lines.length > 0  && lines[0].trim().startsWith("ERROR")) {
          return null; // reg.exe output an error
      }
      return lines;
  }
}
