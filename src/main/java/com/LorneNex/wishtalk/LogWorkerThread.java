/*
 * Runs a low-priority background writer that drains log entries, queued by other threads, into the
 * text file mizudroidlog.dat. enqueue appends an entry and notifies under the queue's monitor; run
 * takes one entry at a time, waiting up to waitTimeout ms when the queue is empty, and writes it.
 * After each take it checks four static request flags. When one is set it closes the log file and
 * hands a message naming the request to the send worker's handler or to LogViewer. shutdown sets
 * stopRequested, so the loop marks closing, takes once more, then calls shutdown again and exits.
 */
package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LogWorkerThread extends Thread { 
	/**
	 * These are set from outside the thread and checked after every take, so when the queue is
	 * idle a request waits at most about waitTimeout ms.
	 */
	public static boolean uploadRequested;
	public static boolean viewRequested;
	public static boolean emailRequested;
	public static boolean exitRequested;
	/**
	 * A synchronized list that is also the monitor for wait and notifyAll between enqueue,
	 * takeEntry and shutdown.
	 */
	public List logQueue = null;
	public List backlog = null;
	/**
	 * stopRequested is the outside request. run turns it into closing one pass later, and closing
	 * makes enqueue drop new entries and makes takeEntry skip its wait.
	 */
	boolean stopRequested = false;
	boolean closing = false;
	CommonGui host = null;
	int waitTimeout = 6000;
	boolean running = false;
	/**
	 * Time of the last overflow warning; 0 means no warning has been queued yet.
	 */
	long lastOverflowWarning = 0;

	public LogWorkerThread(CommonGui host_) { 
		host = host_;
		logQueue = Collections.synchronizedList(new LinkedList());
		backlog = Collections.synchronizedList(new LinkedList());
	}

	/**
	 * Waits up to waitTimeout ms for an entry, so a request flag is handled even when no line is
	 * logged. Returns null on an empty queue, or on interruption.
	 */
	private LogEntry takeEntry() {
try{
		if(logQueue==null) return null;
		synchronized (logQueue) {
			if (logQueue.isEmpty() && (!closing)) {
				logQueue.wait(waitTimeout);
			}
			if (!logQueue.isEmpty()) return (LogEntry)logQueue.remove(0);
		}
	}
	catch(Throwable ex){
		host.logCaughtThrowable("LoggerGetData",ex);
	}
		return null;
	}

	private void clearQueues() {
		try{
			if(!backlog.isEmpty()) {
				backlog.clear(); 
			}
			if(!logQueue.isEmpty()) synchronized (logQueue) {
				logQueue.clear();
			}
		}catch(Throwable ignored){}
	}

	public void shutdown() {
		try{
			stopRequested = true;
			if(logQueue!=null) synchronized (logQueue) {
				logQueue.notifyAll();
			}
			CommonGui.enabled = false;
			CommonGui.getInstance().closeLogTextFile();
		}catch(Throwable ignored){}		
	}

	public void enqueue(LogEntry msg) {
		if(logQueue==null || closing) return;

		// Overflow handling applies only past 1000 entries, and a logLevel2 above 5 doubles each
		// band. Example: with logLevel2 6, a level-3 entry trips the check once the queue holds
		// more than 3000. A level-5 entry matches no band and is queued anyway.
		if(logQueue.size()>1000) {
			int mult = CommonGui.logLevel2>5?2:1;
			if( (msg.level<=1 && logQueue.size()>2000*mult ) ||
					(msg.level>1 && msg.level<5 && logQueue.size()>1500*mult) ||
					(msg.level>5 && logQueue.size()>1000*mult)) {
				// Within 60 s of the previous warning the entry is dropped outright. Otherwise it
				// is replaced by a level-2 warning, which is queued in its place.
				if(lastOverflowWarning!=0 && PhoneCore.now()-lastOverflowWarning<=60000)
				{
					return;
				}
				lastOverflowWarning = PhoneCore.now();
				msg.level = 2;
				msg.message = "Android: WARNING, log queue overflow";
			}
		}

		// notifyAll wakes takeEntry if it is waiting on the empty queue.
		synchronized (logQueue) {
			logQueue.add(msg);
			logQueue.notifyAll();
		}
	}

	@Override
	public void run() {
	  try {
		try {
			this.setPriority(MIN_PRIORITY);
		} catch (Throwable ignored) {}
		running = true;

int keepProcessor = 0;

		while(true) {
			// Stopping takes two steps: stopRequested turns into closing here, the loop body runs
			// once more without waiting, and the next pass calls shutdown and leaves.
			if(closing) {
				shutdown();
				break;
			}
			if(stopRequested) closing = true;

			try {
				LogEntry le = takeEntry();
				if (uploadRequested || viewRequested || exitRequested || emailRequested) {
					// If the service is running but has no send worker, an AutoprovTask is created
					// and the flags stay set, so the request is handled on a later pass.
					if (PhoneService.instance != null && PhoneService.instance.sendLogWorker == null) {
						PhoneService.instance.sendLogWorker = null;	PhoneService.instance.sendLogWorker = new AutoprovTask(PhoneService.instance, false);
					} else {
						CommonGui.getInstance().closeLogTextFile();

						// Later checks override earlier ones, so the priority is exit, then email,
						// then view, then upload. For example, view and email both set gives
						// ACTION_SendEmail. All four flags are then cleared together.
						String calledFrom = "ACTION_UploadLog";
						if (viewRequested) calledFrom = "ACTION_ViewLog";
						if (emailRequested) calledFrom = "ACTION_SendEmail";
						if (exitRequested) calledFrom = "ACTION_Exit";

						uploadRequested = false;
						viewRequested = false;
						emailRequested = false;
						exitRequested = false;

						// The file is closed a second time after a short pause. The result of this
						// second call travels in the message bundle together with calledFrom.
						this.sleep(50);
						String logFileClosedMsg = CommonGui.getInstance().closeLogTextFile();
						if (!CommonGui.fileExists("mizudroidlog.dat"))
							logFileClosedMsg += "  CommonGUI.FileExists returned false immediatelly after CloseLogTextFile() exec";
						this.sleep(50);

						CommonGui.getInstance().startTime=0;

						Message msg = new Message();
						Bundle b = new Bundle();

						msg.what = 0;
						b.putString("logfileclosed_msg", logFileClosedMsg);
						b.putString("calledfrom", calledFrom);
						msg.setData(b);

						// ACTION_Exit sends no message; for it, only the file closing above takes
						// place.
						if (calledFrom.equals("ACTION_UploadLog")) {
							try {
								if (PhoneService.instance == null) {
									CommonGui.getInstance().log(2, "ERROR, LoggerGUI send thread message: Phoneservice instance is NULL");
									CommonGui.enabled = true;
								} else if (PhoneService.instance.sendLogWorker != null)
									PhoneService.instance.sendLogWorker.handler.sendMessage(msg);
								else {
									CommonGui.getInstance().log(2, "ERROR, LoggerGUI send thread message: workerThread instance is NULL");
									CommonGui.enabled = true; //reenable file writing so we wont lose any further logs
								}
							} catch (Throwable ex2) {
								Log.e("MizuDroid", "LoggerGUI send thread message to WorkerThread", ex2);
							}
						} else {
							if (calledFrom.equals("ACTION_ViewLog") || calledFrom.equals("ACTION_SendEmail")) {
								//continue with the log display                                            
								try {
									LogViewer.logHandler.sendMessage(msg);
								}catch (Throwable ex) {
									Log.e("MizuDroid", "LoggerGUI send thread message to LogViewer", ex);
								}
							}
						}
					}
				}

				if(le!=null)
				{
					try {
						// Entries are written only when logLevel2 exceeds 1 and file logging is
						// enabled. Null or empty messages are skipped, and write failures are
						// swallowed.
						if(CommonGui.logLevel2>1 && CommonGui.enabled) {
							if(le.message!=null && le.message.length()>0)
								host.writeLogTextFile(le.message,"mizudroidlog.dat");
						}
					} catch (Throwable ignored) {}

					//to grant other threads a change to run at least every x listened messages
					keepProcessor++;
					// After 1001 consecutive entries the counter resets and the thread sleeps for
					// 1 ms.
					if (keepProcessor <= 1000) continue;
					keepProcessor = 0;
					try {
						Thread.sleep(0);
						Thread.sleep(1);
						continue;
					} catch (Throwable ignored) {}
				}
				else
				{
					// nothing was taken from the queue: back off briefly
					keepProcessor = 0;
					try {
						Thread.sleep(10);
						continue;
					} catch (Throwable ignored) {}
				}
			}catch(Throwable ex){
				Log.e("MizuDroid", "LoggerGUI request handling", ex);
			}

			// This is reached only when the pass did not continue, such as after a caught
			// throwable. The queues are then emptied, which drops any pending entries.
			if(!stopRequested) PhoneCore.sleepMs(20L);
			clearQueues();
		} 
	  }catch(Throwable t) {
		PhoneCore.reportFatal("FATALCATCH: y4f35344randroid");
	  }      
		running = false;  
	}    
}
