package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmelio.mizudroid.sipstack.FtpUploadThread;
import com.lanmelio.mizudroid.sipstack.HttpFileUploader;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's background worker. Other parts request its jobs through the static fields and it
 * carries them out on its own thread: saving the settings and the call log, sending the log with a
 * problem report, the FTP uploads of chat pictures and of the profile picture, and the download of
 * the splash image. The service runs one (service set, autoprov false); the sign-up and web
 * auto-provisioning screens start one (no service, autoprov true) when none runs. Only the last
 * one started keeps running; stop() ends it. Not a Thread subclass, because stop() is static.
 */
public final class AutoprovTask implements Runnable
{
	/** True while the loop of a task runs. */
	public static boolean running = false;
	/** True from start() until stop(); a task runs only while it is set. */
	public static boolean enabled = false;

	/** Save the settings file. */
	public static boolean settingsChanged = false;
	/** Save the call log file (PhoneService). */
	public static boolean saveRequested = false;
	/** Save the call log file (an entry was deleted from the list). */
	public static boolean historyPending = false;
	/** Send the log, with closeSocket as the problem report. */
	public static boolean sendRequested = false;
	public static String closeSocket = "";

	/** Chat picture upload: ftpLocalFile goes to ftpRemotePath on the FTP server; ftpOptions are appended to the URL. */
	public static boolean ftpStart = false;
	public static String ftpHost = "";
	public static int ftpPort = 21;
	public static String ftpUser = "";
	public static String ftpPassword = "";
	public static String ftpRemotePath = "";
	public static String ftpOptions = "";
	public static String ftpPurpose = "";
	public static String ftpLocalFile = "";

	/** Profile picture upload (taskType): localFileName goes to remoteDirectory/remoteFileName on the FTP server. */
	public static boolean startRequested = false;
	public static String taskType = "";
	public static String localFileName = "";
	public static String remoteDirectory = "";
	public static String remoteFileName = "";

	/** Splash image download from splashUri into the internal file splashFileName. */
	public static boolean splashEnabled = false;
	public static String splashUri = "";
	public static String splashFileName = "";

	private static AutoprovTask current = null;

	/** LogWorkerThread tells here that the log file is closed ("calledfrom" = "ACTION_UploadLog"). */
	public final Handler handler;
	final PhoneService service;
	final boolean autoprov;
	private volatile boolean logClosed = false;

	public AutoprovTask(PhoneService service, boolean autoprov)
	{
		this.service = service;
		this.autoprov = autoprov;
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle b = msg.getData();
				if (b != null && "ACTION_UploadLog".equals(b.getString("calledfrom"))) logClosed = true;
			}
		};
	}

	public void start()
	{
		current = this;
		enabled = true;
		new Thread(this, "AutoprovTask").start();
	}

	public static void stop()
	{
		enabled = false;
		current = null;
	}

	public void run()
	{
		running = true;
		CommonGui.getInstance().log(3, "EVENT, autoprovtask started, service: " + (service != null) + ", autoprov: " + autoprov);
		while (enabled && current == this)
		{
			try
			{
				if (settingsChanged)
				{
					settingsChanged = false;
					CommonGui.saveSettingsToFile(CommonGui.getInstance().getSettingsFilePath());
				}
				if (saveRequested || historyPending)
				{
					saveRequested = false;
					historyPending = false;
					String file = CommonGui.getInstance().getCallLogFilePath();
					if (CommonGui.fileExists(file)) CommonGui.deleteTextFile(file);
					CommonGui.writeListToFile(PhoneService.callHistory, file);
					CommonGui.getInstance().log(4, "EVENT, autoprovtask call log saved");
				}
				if (sendRequested)
				{
					// LogWorkerThread closes the log file and answers through handler; it looks at
					// the flag when it takes its next line, so a line follows
					sendRequested = false;
					LogWorkerThread.uploadRequested = true;
					CommonGui.getInstance().log(2, "EVENT, autoprovtask log upload requested");
				}
				if (logClosed)
				{
					logClosed = false;
					uploadLog();
				}
				if (ftpStart)
				{
					ftpStart = false;
					CommonGui.getInstance().log(3, "EVENT, autoprovtask ftp upload " + ftpPurpose);
					ftpUpload(ftpLocalFile, ftpRemotePath, ftpOptions);
				}
				if (startRequested)
				{
					startRequested = false;
					CommonGui.getInstance().log(3, "EVENT, autoprovtask ftp upload " + taskType);
					ftpUpload(localFileName, remoteDirectory.length() > 0 ? remoteDirectory + "/" + remoteFileName : remoteFileName, "");
				}
				if (splashEnabled)
				{
					splashEnabled = false;
					downloadSplash();
				}
				Thread.sleep(200);
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(2, "autoprovtask run", e);
			}
		}
		// a newer task that already runs keeps the flag
		if (current == null || current == this) running = false;
		CommonGui.getInstance().log(3, "EVENT, autoprovtask stopped");
	}

	// a bare name is a file in internal storage
	private static File localFile(String name)
	{
		if (name.startsWith("/")) return new File(name);
		return MyApplication.getContext().getFileStreamPath(name);
	}

	/** Uploads a file to ftp://ftpUser:ftpPassword@ftpHost:ftpPort/remotePath through the engine's FtpUploadThread. */
	private static void ftpUpload(String local, String remotePath, String options) throws Exception
	{
		String dir = remotePath.lastIndexOf('/') >= 0 ? remotePath.substring(0, remotePath.lastIndexOf('/') + 1) : "";
		String url = "ftp://" + URLEncoder.encode(ftpUser, "UTF-8") + ":" + URLEncoder.encode(ftpPassword, "UTF-8") + "@" + ftpHost + ":" + ftpPort + "/" + dir + "FILENAME" + options;
		new FtpUploadThread(url, localFile(local).getAbsolutePath(), remotePath.substring(dir.length()), PhoneCore.getInstance(), (byte) 1).start();
	}

	/**
	 * Writes the log header, the problem report and the closed log into one file and uploads it to
	 * the engine's upload address: HTTP when one is set, else FTP.
	 */
	private void uploadLog() throws Exception
	{
		String name = CommonGui.normalizeFilename("log_" + CommonGui.getInstance().getParameter("sipusername") + "_" + System.currentTimeMillis()) + ".txt";
		File file = localFile(name);
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write((CommonGui.getLogHeader("Email: " + PhoneCore.getInstance().email + "\r\nProblem report: " + closeSocket, 2) + "\r\n\r\n" + CommonGui.readInternalFile(CommonGui.LOG_FILE)).getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		closeSocket = "";
		// file logging goes on into a new file
		CommonGui.enabled = true;
		PhoneCore core = PhoneCore.getInstance();
		if (core.uploadUrl.length() > 0 || core.fallbackUploadUrl.length() > 0) new HttpFileUploader(file.getAbsolutePath(), name, core, 3).start();
		else if (core.ftpDefaultUrl.length() > 0 || core.ftpUrl.length() > 0) new FtpUploadThread(file.getAbsolutePath(), name, core, 3, (byte) 1).start();
		else CommonGui.getInstance().log(1, "ERROR, no upload address set for the log");
	}

	private static void downloadSplash() throws Exception
	{
		String uri = splashUri.trim();
		if (uri.length() <= 0 || splashFileName.length() <= 0) return;
		if (uri.indexOf("://") < 0) uri = "http://" + uri;
		HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(25000);
		try
		{
			if (con.getResponseCode() != 200) return;
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(localFile(splashFileName));
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			out.close();
			in.close();
			CommonGui.getInstance().log(4, "EVENT, autoprovtask splash image saved: " + splashFileName);
		}
		finally
		{
			con.disconnect();
		}
	}
}
