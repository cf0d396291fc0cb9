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
    Thread.sleep(100);

    StatsWriter.clear();
    long time = System.currentTimeMillis();
    StatsWriter.request("http://h/b", time, time + 5, 200);
    StatsWriter.closeFile();

    List<String> lines = lines(file);
    assertEquals(2, lines.size());
    assertEquals("S2 http://h/b", lines.get(0));
    assertTrue(lines.get(1), lines.get(1).matches("B(\\d|\\d\\d) E\\d+ S200 U2"));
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
