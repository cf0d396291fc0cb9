package oracle.portlet.dev;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsListenerTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void firstListenerCountsSessions()
    throws Exception
  {
    // The first StatsListener of this JVM: surefire runs each test class in a JVM of its own.
    StatsListener listener = new StatsListener();
    StatsListener second = new StatsListener();
    File file = new File(mFolder.getRoot(), "stats.log");
    StatsWriter.setFileName(file.getPath());
    listener.sessionCreated(null);
    second.sessionCreated(null);
    listener.sessionCreated(null);
    second.sessionDestroyed(null);
    listener.sessionDestroyed(null);
    StatsWriter.closeFile();

    StatsWriterTest.assertLines(file, "N\\d+ S1 C1 D0", "N\\d+ S2 C2 D0", "N\\d+ S1 C2 D1");
  }
}
