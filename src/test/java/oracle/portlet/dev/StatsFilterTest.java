/*
 * Tests StatsFilter in two ways: inside a Jetty server running the webapp from src/main/webapp,
 * and directly against proxy stubs. Both ways read the log back with StatsWriterTest.assertLines.
 * The expected log gives each URL an S line with its number the first time it is seen. Each
 * request then adds a B, E, status and U line that names that number.
 */
package oracle.portlet.dev;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsFilterTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * Builds a dynamic proxy for one interface, and the handler answers every call whatever its
   * name, so a handler that ignores the method returns one value for every getter.
   */
  private static <T> T stub(Class<T> type, InvocationHandler handler)
  {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  @Test
  public void webAppRecordsEachRequest()
    throws Exception
  {
    File file = new File("target/stats.log");
    file.delete();
    Server server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    // Port 0 makes the system choose a free port, and the real port is read back from the first
    // connector so the URLs match the logged ones.
    String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    for (String path : new String[] {"/a", "/b?x=1", "/a"})
    {
      ((HttpURLConnection) new URL(url + path).openConnection()).getResponseCode();
    }
    server.stop();

    StatsWriterTest.assertLines(file, "S2 " + url + "/a", "B\\d+ E\\d+ S200 U2",
        "S3 " + url + "/b\\?x=1", "B\\d+ E\\d+ S200 U3", "B\\d+ E\\d+ S200 U2");
  }

  @Test
  public void failingChainLogsStatus500AndRethrows()
    throws Exception
  {
    File file = new File(mFolder.getRoot(), "stats.log");
    StatsFilter filter = new StatsFilter();
    filter.init(stub(FilterConfig.class, (proxy, method, args) -> file.getPath()));
    HttpServletRequest request = stub(HttpServletRequest.class, (proxy, method, args) ->
        method.getName().equals("getRequestURL") ? new StringBuffer("http://h/x") : null);
    for (Exception exception : new Exception[] {new IOException(), new ServletException(),
                                                new IllegalStateException()})
    {
      FilterChain chain = stub(FilterChain.class, (proxy, method, args) -> { throw exception; });
      // The filter must log status 500 and rethrow the very same exception object, whether it is
      // checked or unchecked; the response can be null because the stub chain throws before using
      // it.
      assertSame(exception, assertThrows(Exception.class, () -> filter.doFilter(request, null, chain)));
    }
    filter.destroy();

    StatsWriterTest.assertLines(file, "S2 http://h/x", "B\\d+ E\\d+ S500 U2", "B\\d+ E\\d+ S500 U2",
        "B\\d+ E\\d+ S500 U2");
  }

  @Test
  public void initWithoutFileOrFolder()
    throws Exception
  {
    StatsFilter filter = new StatsFilter();
    filter.init(stub(FilterConfig.class, (proxy, method, args) -> null));
    assertNull(StatsWriter.getFileName());
    filter.destroy();

    String missing = new File(mFolder.getRoot(), "missing/stats.log").getPath();
    assertThrows(RuntimeException.class,
        () -> filter.init(stub(FilterConfig.class, (proxy, method, args) -> missing)));
  }
}
