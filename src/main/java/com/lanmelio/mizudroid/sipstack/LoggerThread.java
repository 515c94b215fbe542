/*
 * Moves log writing off calling threads. enqueue appends LogEntry objects to a synchronized list
 * and notifies, and the low-priority run loop takes them one by one and passes them to the core's
 * writeLog. While idle it flushes the core's log file writer at most about every 4.5 s.
 * requestStop sets the stop flag and queues a marker; the next pass of run sets finished, and the
 * loop ends after at most one more entry.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LoggerThread extends Thread
{
    public List queue = null;
    /**
     * Only ever cleared here, together with queue, after an error in run.
     */
    public List deferredQueue = null;
    boolean stopRequested = false;
    boolean finished = false;
    PhoneCore stack = null;
    int queueLimit = 6000;
    boolean running = false;
    /**
     * Lets the overflow warning through at most once per 60 s; over-limit entries in between are
     * dropped.
     */
    long lastOverflowTime = 0;

    public LoggerThread(PhoneCore _stack)
    {
        this.stack = _stack;
        this.queue = Collections.synchronizedList(new LinkedList());
        this.deferredQueue = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Waits while the queue is empty: in 2 s waits with a flush during normal running, in 200 ms
     * polls once stopping or exiting. It returns null for the stop marker, for an empty queue
     * after finished, and on error.
     */
    private LogEntry takeEntry()
    {
        try
        {
            if (this.queue == null)
            {
                return null;
            }
            synchronized (this.queue)
            {
                while ((this.queue.isEmpty()) && (!this.finished))
                {
                    if ((this.stopRequested) || (this.stack == null) || (this.stack.exiting == true))
                    {
                        this.queue.wait(200L);
                    }
                    else
                    {
                        flushToDisk();
                        this.queue.wait(2000L);
                    }
                }
                if (!this.queue.isEmpty())
                {
                    LogEntry r = (LogEntry)this.queue.remove(0);
                    // level 98222 marks a stop entry
                    if ((r != null) && (r.level == 98222)) {
                        r = null;
                    }
                    return r;
                }
            }
        }
        catch (Throwable t)
        {
            this.stack.log(3, "LoggerGetData", t);
        }
        return null;
    }

    private void writeEntry(LogEntry r)
    {
        this.stack.writeLog(r.level, r.message, r.persist);
    }

    /**
     * Flushes only when file logging is active, the file is not yet marked flushed and at least
     * 4.5 s have passed since the last flush, or none has happened yet. Setting logFlushed stops
     * repeated idle wakeups from flushing again.
     */
    private void flushToDisk()
    {
        try
        {
            if ((!this.stopRequested) && (this.stack != null) && (this.stack.logToFile) && (!this.stack.logFlushed) && (this.stack.logFileWriter != null) && ((PhoneCore.now() - this.stack.lastLogFlush > 4500L) || (this.stack.lastLogFlush == 0L)))
            {
                this.stack.logFlushed = true;
                this.stack.lastLogFlush = PhoneCore.now();
                this.stack.logFileWriter.flush();
            }
        }
        catch (Throwable t)
        {
            this.stack.log(3, "LoggerCheckFlushToDisk", t);
        }
    }

    /**
     * Discards everything pending, so entries queued at the time of an error are lost.
     */
    private void clearQueues()
    {
        try
        {
            if (!this.deferredQueue.isEmpty()) {
                this.deferredQueue.clear();
            }
            if (!this.queue.isEmpty()) {
                synchronized (this.queue)
                {
                    this.queue.clear();
                }
            }
        }
        catch (Throwable ignored) {}
    }

    public final void requestStop()
    {
        try
        {
            this.stopRequested = true;
            try
            {
                if (this.queue == null)
                    return;
                this.queue.notifyAll();
            }
            catch (Throwable t)
            {
                // notifyAll outside the list's lock throws, so this always runs: the queued stop
                // entry wakes takeEntry, which otherwise polls an empty queue for ever.
                LogEntry r = new LogEntry();
                r.level = 98222;
                enqueue(r);
                if ((this.stack != null) && (this.stack.logToFile) && (!this.stack.logFlushed) && (this.stack.logFileWriter != null))
                {
                    this.stack.logFlushed = true;
                    this.stack.lastLogFlush = PhoneCore.now();
                    this.stack.logFileWriter.flush();
                }
            }
        }
        catch (Throwable t) {}
    }

    public final void enqueue(LogEntry r)
    {
        // Entries arriving after the loop has finished are dropped.
        if ((this.queue == null) || (this.finished)) {
            return;
        }
        // With logLevel above 5 the limits double. At logLevel 5, level ≤1 entries hit the limit
        // above 2000 queued, levels 2–4 above 1500 and levels 5 and above above 1000.
        if (this.queue.size() > 1000)
        {
            int qlimit;
            if (this.stack.logLevel > 5) {
                qlimit = 2;
            } else {
                qlimit = 1;
            }
            // For example, at logLevel 5 with 1600 queued, a level 3 entry exceeds 1500. It
            // becomes the overflow warning if none was sent in the last 60 s; otherwise it is
            // dropped.
            if (((r.level <= 1) && (this.queue.size() > 2000 * qlimit)) || ((r.level > 1) && (r.level < 5) && (this.queue.size() > 1500 * qlimit)) || ((r.level >= 5) && (this.queue.size() > 1000 * qlimit)))
            {
                if ((this.lastOverflowTime != 0L) && (PhoneCore.now() - this.lastOverflowTime <= 60000L)) {
                    return;
                }
                this.lastOverflowTime = PhoneCore.now();
                r.level = 2;
                r.message = "WARNING, log queue overflow";
            }
        }
        synchronized (this.queue)
        {
            // Adds and notifies under the list's own monitor, which takeEntry waits on.
            this.queue.add(r);
            this.queue.notifyAll();
        }
    }

    @Override
    public final void run()
    {
        try
        {
            this.stack.setThreadName("Logger");
            AppUtil.init();
            try
            {
                // The lowest Java priority, then the lowest Android thread priority, so logging
                // yields to call handling.
                setPriority(1);
            }
            catch (Throwable ignored) {}
            try
            {
                android.os.Process.setThreadPriority(19);
            }
            catch (Throwable ignored) {}
            this.running = true;

            int count = 0;
            while (!this.finished)
            {
                if (this.stopRequested) {
                    this.finished = true;
                }
                try
                {
                    LogEntry r = takeEntry();
                    if (r != null)
                    {
                        writeEntry(r);
                        count++;
                        // After 1001 entries written back to back, the loop yields for about 1 ms.
                        if (count <= 1000) {
                            continue;
                        }
                        count = 0;
                        try
                        {
                            Thread.sleep(0L); Thread.sleep(1L);
                            continue;
                        }
                        catch (Throwable ignored) {}
                    }
                    else
                    {
                        // An idle or empty take flushes the file if it is due and sleeps 10 ms
                        // before the next pass.
                        count = 0;
                        try
                        {
                            flushToDisk();
                            Thread.sleep(10L);
                            continue;
                        }
                        catch (Throwable ignored) {}
                    }
                }
                catch (Throwable ignored) {}
                // only reached after an error
                if (!this.stopRequested) {
                    PhoneCore.sleepMs(20L);
                }
                clearQueues();
            }
            // Runs again after the loop so the final file flush is attempted on the way out.
            requestStop();
        }
        catch (Throwable t)
        {
            PhoneCore.logFatal("FATALCATCH: y4f35344r");
        }
        // Cleared even after a fatal error.
        this.running = false;
    }
}
