package com.LorneNex.wishtalk;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sends a file to a chat peer, as Chat sends a picture: Chat and ContactDetails start it with the
 * peer in "destination"; the user picks a file, which is copied to internal storage and uploaded
 * by AutoprovTask to the FTP account PhoneCore.ftpAccount ("user:password@host:port") under
 * md5(user+server+peer+"539249178376"+a random value)/<file>, and 9 s later the link
 * PhoneCore.fileStorageUrl + that path goes to the peer as a chat message.
 */
public class FileTransfer extends MyBaseActivity
{
	static final int PICK_FILE = 6351;
	private String destination = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.getString("destination") != null) destination = extras.getString("destination").trim();
			if (destination.length() <= 0)
			{
				Toast.makeText(this, R.string.err_msg_16, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PICK_FILE);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "filetransfer onCreate", e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) sendFile(data.getData());
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "filetransfer onActivityResult", e);
		}
		finish();
	}

	private void sendFile(Uri uri) throws Exception
	{
		String name = uri.getLastPathSegment();
		Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
			c.close();
		}
		String filename = CommonGui.normalizeFilename(CommonGui.getInstance().getParameter("sipusername") + "_" + PhoneCore.now() + "_" + name);
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = openFileOutput(filename, MODE_PRIVATE);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		out.close();
		in.close();

		String unique = CommonGui.getInstance().getParameter("sipusername")
				+ CommonGui.getInstance().getParameter("serveraddress_user") + destination + "539249178376" + UUID.randomUUID().toString();
		String md5dir = CommonGui.normalizeFilename(CommonGui.md5Hash(unique));
		String account = PhoneCore.ftpAccount;
		String port = account.substring(account.lastIndexOf(":") + 1);
		AutoprovTask.ftpHost = account.substring(account.indexOf("@") + 1, account.lastIndexOf(":"));
		AutoprovTask.ftpPort = CommonGui.isNumber(port) ? CommonGui.parseIntOrDefault(port, 21) : 21;
		AutoprovTask.ftpUser = account.substring(0, account.indexOf(":"));
		AutoprovTask.ftpPassword = account.substring(account.indexOf(":") + 1, account.indexOf("@"));
		AutoprovTask.ftpRemotePath = md5dir + "/" + filename;
		AutoprovTask.ftpOptions = "";
		AutoprovTask.ftpPurpose = "file_transfer";
		AutoprovTask.ftpLocalFile = filename;
		AutoprovTask.ftpStart = true;

		final String to = destination;
		final String message = CommonGui.getInstance().getParameter("sipusername") + " " + getResources().getString(R.string.fitransfer_chat) + ": "
				+ PhoneCore.fileStorageUrl + md5dir + "/" + filename;
		CommonGui.getInstance().log(4, "EVENT, filetransfer to: " + to + "; file: " + filename);
		Toast.makeText(this, R.string.filetransfer_sending, Toast.LENGTH_LONG).show();
		// the link goes out once the upload had time to finish, as Chat does for pictures
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.dial(to, "", message);
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "filetransfer send link", e);
				}
			}
		}, 9000);
	}
}
