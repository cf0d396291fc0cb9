/*
 * Writes a compact text log of request timings and session counts to one file, shared by the
 * filter and the listener through static state guarded by sLock. Times are stored as milliseconds
 * since the file was opened. Each distinct URL is written once as an S line that maps a numeric id
 * to the text, and later request lines refer to that id.
 */
package oracle.portlet.dev;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StatsWriter
{
  private static String sFileName;
  private static PrintWriter sPrintWriter;

  private static Object sLock = new Object();

  private static Map sStringIds =  new HashMap();
  private static AtomicLong sNextStringId = new AtomicLong(1);

  private static int sFlushCount = 0;

  private static long sStartTime;

  public static void openFile(String fileName)
  {
    synchronized (sLock)
    {
      sFileName = fileName;
      sStringIds.clear();
      // The counter is reset to 1 so that the first new string gets id 2, because incrementAndGet
      // runs before the value is used; id 0 stands for a null string.
      sNextStringId.set(1);
      sStartTime = System.currentTimeMillis();

      if (fileName == null || fileName.length() == 0)
      {
        System.out.println("*** StatsFilter no file");
        return;
      }

      try
      {
        // FileWriter without append truncates an existing file, so each open starts an empty log.
        sPrintWriter =
          new PrintWriter(new BufferedWriter(new FileWriter(fileName)));

        System.out.println("*** StatsFilter opened file: " + sFileName);
      }
      catch (IOException e)
      {
        System.out.println("*** StatsFilter could not open file: " + sFileName);
        throw new RuntimeException(e);
      }
    }
  }

  public static void closeFile()
  {
    synchronized (sLock)
    {
      if (sPrintWriter == null)
      {
        return;
      }

      sPrintWriter.close();
      sPrintWriter = null;
    }
  }

  public static void write(String line)
  {
    synchronized (sLock)
    {
      if (sPrintWriter == null)
      {
        return;
      }

      sPrintWriter.println(line);
      // Output is flushed once every tenth line, so fewer lines may stay buffered until the file
      // is closed.
      if (++sFlushCount < 10)
      {
        return;
      }

      sPrintWriter.flush();
      sFlushCount = 0;
    }
  }

  public static String getFileName()
  {
    return sFileName;
  }

  public static void clear()
  {
    // Reopens the same file, which truncates it and resets the string ids and the start time.
    setFileName(sFileName);
  }

  public static void setFileName(String fileName)
  {
    closeFile();
    openFile(fileName);
  }

  public static void request(String url, long beginTime, long endTime, int status)
  {
    write(new StringBuilder(url.length()+20).append('B').append(beginTime - sStartTime)
        .append(" E").append(endTime - sStartTime)
        .append(" S").append(status)
        .append(" U").append(toId(url)).toString());
  }

  public static void session(long time, long current, long created, long destroyed)
  {
    write(new StringBuilder(30).append('N').append(time - sStartTime)
        .append(" S").append(current)
        .append(" C").append(created)
        .append(" D").append(destroyed).toString());
  }

  private static long toId(String s)
  {
    if (s == null)
    {
      return 0;
    }
    synchronized (sLock)
    {
      Long id = (Long) sStringIds.get(s);
      if (id == null)
      {
        id = new Long(sNextStringId.incrementAndGet());
        sStringIds.put(s, id);
        // write takes sLock again, and Java monitors are reentrant, so this nested call does not
        // block.
        write(new StringBuilder(s.length()+8).append('S').append(id).append(' ').append(s).toString());
      }
      return id;
    }
  }
}
