/*
 * Times every request that passes through the filter chain and gives StatsWriter the URL, the
 * start and end times and a coarse status. StatsWriter owns the output file. init opens the file
 * named by the init parameter under the FILE_NAME key, and destroy closes it, so statistics are
 * only written between those two calls.
 */
package oracle.portlet.dev;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class StatsFilter
    implements Filter
{
  private static final String FILE_NAME =
    "oracle.portlet.dev.StatsFilter.file";

  public StatsFilter()
  {
  }

  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    StatsWriter.openFile(filterConfig.getInitParameter(FILE_NAME));
  }

  public void destroy()
  {
    StatsWriter.closeFile();
  }

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
    throws IOException, ServletException
  {
    long beginTime = System.currentTimeMillis();
    try
    {
      chain.doFilter(request, response);
      // This is recorded only after the chain returns, so the elapsed time covers all downstream
      // filters and the servlet.
      end(request, beginTime, null);
    }
    catch (IOException e)
    {
      // Each caught exception is logged as status 500 and then rethrown unchanged.
      end(request, beginTime, e);
      throw e;
    }
    catch (ServletException e)
    {
      end(request, beginTime, e);
      throw e;
    }
    catch (RuntimeException e)
    {
      end(request, beginTime, e);
      throw e;
    }
  }

  private void end(ServletRequest request, long beginTime, Throwable exception)
  {
    long endTime = System.currentTimeMillis();
    // The cast requires an HTTP request; any other ServletRequest type would throw
    // ClassCastException here.
    String url = getUrl((HttpServletRequest) request);
    // The status depends only on whether the chain threw: a null exception gives 200, and any
    // caught exception gives 500.
    int status = (exception == null) ? 200 : 500;
    StatsWriter.request(url, beginTime, endTime, status);
  }

  private String getUrl(HttpServletRequest request)
  {
    StringBuffer url = request.getRequestURL();
    if (url == null)
    {
      url = new StringBuffer("<unknownUrl>");
    }
    String qs = request.getQueryString();
    if (qs != null && qs.length() > 0)
    {
      url.append('?').append(qs);
    }
    return url.toString();
  }
}
