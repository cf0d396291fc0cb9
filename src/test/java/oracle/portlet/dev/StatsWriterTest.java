/*
 * Tests StatsWriter's static log: switching files, clearing, and an empty name that drops output.
 * The log is static state shared by all tests, so tearDown closes it after each one. The helpers
 * lines and assertLines are also used by the filter and listener tests to check a finished log.
 */
package oracle.portlet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsWriterTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @After
  public void tearDown()
  {
    StatsWriter.closeFile();
  }

  static List<String> lines(File file)
    throws Exception
  {
    return Files.readAllLines(file.toPath());
  }

  /**
   * Fails unless the file has exactly as many lines as patterns and each line fully matches its
   * pattern; String.matches anchors both ends, so characters such as ? must be escaped.
   */
  static void assertLines(File file, String... patterns)
    throws Exception
  {
    List<String> lines = lines(file);
    assertEquals(lines.toString(), patterns.length, lines.size());
    for (int i = 0; i < patterns.length; i++)
    {
      assertTrue(lines.get(i), lines.get(i).matches(patterns[i]));
    }
  }

  @Test
  public void writesToTheNamedFileUntilSwitched()
    throws Exception
  {
    File first = new File(mFolder.getRoot(), "first.log");
    File second = new File(mFolder.getRoot(), "second.log");
    StatsWriter.setFileName(first.getPath());
    StatsWriter.write("one");
    StatsWriter.write("two");
    assertEquals(first.getPath(), StatsWriter.getFileName());

    StatsWriter.setFileName(second.getPath());
    StatsWriter.write("three");
    assertEquals(Arrays.asList("one", "two"), lines(first));
    assertEquals(second.getPath(), StatsWriter.getFileName());
  }

  @Test
  public void clearEmptiesTheFileAndRestartsIdsAndTime()
    throws Exception
  {
    File file = new File(mFolder.getRoot(), "stats.log");
    StatsWriter.setFileName(file.getPath());
    StatsWriter.write("before");
    StatsWriter.request("http://h/a", 0, 0, 200);
    // After this 100 ms pause, any time measured from the first start would be at least 100. The
    // one- or two-digit B pattern below therefore passes only if clear reset the time base, and S2
    // shows the ids restarted too.
    Thread.sleep(100);

    StatsWriter.clear();
    long time = System.currentTimeMillis();
    StatsWriter.request("http://h/b", time, time + 5, 200);
    StatsWriter.closeFile();

    assertLines(file, "S2 http://h/b", "B(\\d|\\d\\d) E\\d+ S200 U2");
  }

  @Test
  public void emptyFileNameWritesNowhere()
    throws Exception
  {
    File file = new File(mFolder.getRoot(), "stats.log");
    StatsWriter.setFileName(file.getPath());
    StatsWriter.write("kept");

    StatsWriter.setFileName("");
    StatsWriter.write("lost");
    StatsWriter.closeFile();
    assertEquals(Arrays.asList("kept"), lines(file));
    assertEquals(1, mFolder.getRoot().list().length);
  }
}
