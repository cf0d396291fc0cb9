/*
 * Counts HTTP sessions as they are created and destroyed, and sends the running totals to
 * StatsWriter as session lines.
 */
package oracle.portlet.dev;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class StatsListener
   implements HttpSessionListener
{
  private static final long PERIOD = 1000;

  /**
   * This counter is shared by all instances, so only the first listener constructed gets id 1 and
   * records anything.
   */
  private static final AtomicLong sNextId = new AtomicLong(0);

  private long mId;
  private Object mLock;

  private long mCurrent;
  private long mCreated;
  private long mDestroyed;
  private long mTime;

  public StatsListener()
  {
    mId = sNextId.incrementAndGet();
    mLock = new Object();
    mCurrent = 0;
    mCreated = 0;
    mDestroyed = 0;
    mTime = 0;
    System.out.println("StatsListener[" + mId + "].<init>");
  }

  public void sessionCreated(HttpSessionEvent se)
  {
    // Only the first listener instance records statistics.
    if (mId > 1)
    {
      return;
    }
    
    // The per-instance lock keeps the counters and the line written from them consistent when
    // sessions start or end concurrently.
    synchronized (mLock)
    {
      ++mCurrent;
      ++mCreated;
      StatsWriter.session(System.currentTimeMillis(), mCurrent, mCreated, mDestroyed);
    }
  }

  public void sessionDestroyed(HttpSessionEvent se)
  {
    if (mId > 1)
    {
      return;
    }
    
    synchronized (mLock)
    {
      // Current stays equal to created minus destroyed; for example, 3 created and 1 destroyed
      // leave 2.
      --mCurrent;
      ++mDestroyed;
      StatsWriter.session(System.currentTimeMillis(), mCurrent, mCreated, mDestroyed);
    }
  }
}
