package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

/**
 * Settings screen. The static instance is read by the row adapter and the save task, so it can be
 * null when neither has an open screen.
 */
public class Settings extends ListActivity {

	public static Settings instance = null;

	public String emptyText = "";

	public static boolean autoSaveOnStart = false;

	public Button saveButton = null;
	public Button backButton = null;
	public TextView titleView = null;
	public TextView subtitleView = null;
	public Button moreButton = null;
	public LinearLayout mainLayout = null;
	int listPosition;

	public boolean exitRequested = false;
	public boolean saveInProgress = false;

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		try {
			CommonGui.reset();

			super.onStop();

			// settingsVisible is cleared only while the phone service is running.
			if (PhoneService.isRunning == true)
				PhoneService.settingsVisible = false;

			// Reset so that the next time the screen opens it does not save automatically.
			autoSaveOnStart = false;

			CommonGui.getInstance().putToDebugLog("EVENT, " + "settings stopped", 5);
			CommonGui.reset();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings stop", e);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (PhoneService.memoryMonitor != null)
			PhoneService.memoryMonitor.onTrimMemory(level, "settings");
	}

	@Override
	public void onUserInteraction() {
		try {
			PhoneService.lastUserInteraction = PhoneCore.getTickCount();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "settings onUserInteraction", e);
		}
	}

	static boolean enabled = true;

	public static final class SettingsRowAdapter extends SimpleAdapter {
		public SettingsRowAdapter(final Context context, final List<HashMap<String, Object>> items,
				final String[] from, final int[] to) {
			super(context, items, R.layout.settings_row, from, to);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View ret = null;
			try {
				ret = super.getView(position, convertView, parent);
				// If the superclass returns no view, the recycled view is reused. After an
				// exception the result may be null.
				if (ret != null) {
					final LinearLayout ll = (LinearLayout) ret.findViewById(R.id.settings_row_layout);
					CommonGui.getInstance().setLinearLayoutSelector(instance, ll, 3);
				} else if (convertView != null)
					ret = convertView;
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", e);
			}
			return ret;
		}
	}

	public ProgressDialog progressDialog;

	/**
	 * settingsScreen must be set before execute. If it is null, the background step returns "" and
	 * onPostExecute returns without opening the phone tab.
	 */
	static final class AuthRetrieveTask extends AsyncTask {

		Settings settingsScreen = null;

		private AuthRetrieveTask() {
		}

		@Override
		protected final void onPreExecute() {
			int part = 0;
			try {
				Log.v("ASYNCTASK", "SaveTask onPreExecute");

				final TextView tv = (TextView) instance.findViewById(R.id.settings_title);

				// The saving dialog replaces an existing one and is shown only when one is already
				// open.
				if (instance != null && instance.progressDialog != null) {
					instance.progressDialog.dismiss();

					part = 1;
					tv.setText(settingsScreen.getResources().getString(R.string.saving));

					instance.progressDialog = ProgressDialog.show(settingsScreen, "", settingsScreen.getResources()
							.getString(R.string.saving));
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPreExecute (" + Integer.toString(part) + ")", e);
			}
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			return SaveTask();
		}

		/**
		 * part and savePart record how far the save got, so a logged error shows the failing step.
		 */
		private final String SaveTask() {
			int part = 0;
			try {
				Thread.currentThread().setName("AsyncTask SaveTask");
				
				AppUtil.init();
				Log.v("ASYNCTASK", "SaveTask doInBackground");
				
				if (settingsScreen == null)
					return "";

				commitSettingsMap();

				int savePart = 0;
				try {
					final String password = getParameter("password");
					// The password is stored in encrypted form from here on, so the settings file
					// written below never holds the plain value.
					final String critpassword = CommonGui.getInstance().encryptStringPrivate(password, "34");
					savePart = 1;

					setParameter("password", critpassword);

					savePart = 2;

					// An account is registered only when the active account has no settings file
					// yet.
					if (!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
						boolean bfirst = false;
						savePart = 3;
						final String myusername;
						final String myloginstate;
						if (CommonGui.accounts != null && CommonGui.accounts.size() > 0) {
							savePart = 5;
							int i = 0;
							// Each account entry holds the username at index 0 and the login state
							// at index 1. The first entry whose state is "true" is chosen.
							for (i = 0; i < CommonGui.accounts.size(); i++) {
								if (CommonGui.accounts.get(i).get(1) != null
										&& CommonGui.accounts.get(i).get(1).equals("true")) {
									break;
								}
							}
							// no logged-in account found: use the first one
							if (i >= CommonGui.accounts.size())
								i = 0;

							savePart = 6;
							myusername = CommonGui.accounts.get(i).get(0);
							savePart = 7;
							myloginstate = CommonGui.accounts.get(i).get(1); // login state
							savePart = 8;
							if (myusername != null && !myusername.equals(getParameter("sipusername"))) {
								bfirst = true;
							}

							if (myloginstate != null && !myloginstate.equals("true")) {
								bfirst = true;
							}
						} else
							bfirst = true;

						// An account is added when the list is empty, when the chosen username
						// differs from sipusername, or when its state is not "true".
						if (bfirst) {
							savePart = 15;
							final String username = getParameter("sipusername");
							final String authname = getParameter("password");
							final String adress = getParameter("serveraddress_user");
							CommonGui.addAccount(username, CommonGui.getInstance().getActiveAccSettingsFileName(),
									CommonGui.getInstance().getActiveAccCallLogFileName(), adress, username + "@"
											+ adress);
						}
					}

					savePart = 25;
					CommonGui.saveAccounts();

					savePart = 28;
					CommonGui.saveSettingsToFile(CommonGui.getInstance().getActiveAccSettingsFileName());

					if (CommonGui.getInstance().shouldAutoProvision(false) == true) {
						CommonGui.getInstance().getCustomAutoprov();
					}
				} catch (Throwable e) {
					// A failed save does not stop the steps below, so settingsVisible and
					// emptyText are still updated.
					part = 1;
					CommonGui.getInstance().logError(2, "settings SaveSettings (" + Integer.toString(savePart) + ")", e);
				}

				part = 8;
				if (PhoneService.isRunning == true)
					PhoneService.settingsVisible = false;

				part = 9;
				settingsScreen.emptyText = getParameter("sipusername");
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked doInBackground (" + Integer.toString(part) + ")", e);
			}
			// Every path returns "", so onPostExecute always takes the finishing branch.
			return "";
		}

		@Override
		protected final void onPostExecute(final Object res) {
			int part = 10;
			try {
				Log.v("ASYNCTASK", "SaveTask onPostExecute");
				
				if (settingsScreen == null)
					return;

				settingsScreen.openPhoneTab();

				part = 11;
				PhoneService.loginChanged = true;

				// A result counts as an error if it contains "error" in any case. The toast shows
				// the text after the first comma, so "ERROR, timeout" shows "timeout". With no
				// comma, the whole string is shown.
				if (res != null && ((String) res).length() > 0 && ((String) res).toLowerCase().indexOf("error") >= 0) {
					part = 1;
					settingsScreen.saveInProgress = false;
					part = 2;
					if (instance != null && instance.progressDialog != null) {
						instance.progressDialog.dismiss();
					}

					part = 3;
					settingsScreen.showToast(((String) res).substring(((String) res).indexOf(",") + 1).trim());
				} else {
					part = 5;
					// Set before finish() so that code reacting to the close can see that the exit
					// was requested.
					settingsScreen.exitRequested = true;

					part = 9;
					settingsScreen.finish();

					CommonGui.getInstance().log(4, "EVENT, " + "settings SaveTask finishing activity");
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPostExecute (" + Integer.toString(part) + ")", e);
			}
		}

	}

	/**
	 * Set url, action and the optional header before start(). The body is posted to messageHandler
	 * with what = 0 under the keys "result" and "action".
	 */
	public final class HttpRequestThread extends Thread {

		public String url = "";
		public String action = "";
		public String headername = "";
		public String headervalue = "";

		@Override
		public final void run() {
			int part = 0;
			BufferedReader in = null;

			// Any URL containing "https:" anywhere takes the secure path.
			if (url.indexOf("https:") >= 0) {
				setName("SettingsHttpsRequest");
				CommonGui.getInstance().log(2, "EVENT, " + "settings HttpRequest secure https: " + url);

				prepareHttpsConnection();

				HttpsURLConnection httpsConn = null;
				try {
					part = 2;
					final URL urlco = new URL(url);
					part = 3;
					httpsConn = (HttpsURLConnection) urlco.openConnection();
					part = 4;
					// The secure path waits 20 s to connect and 40 s to read. The plain path uses
					// 12 s and 25 s.
					httpsConn.setConnectTimeout(20000); // 20s
					part = 5;
					httpsConn.setReadTimeout(40000);
					part = 6;

					// The header is sent only when both name and value are non-empty.
					if (headername != null && headername.length() > 0 && headervalue != null
							&& headervalue.length() > 0)
						httpsConn.setRequestProperty(headername, headervalue);

					if (httpsConn != null) {

						part = 7;
						httpsConn.connect();
						part = 8;
						in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
						part = 9;
						final StringBuffer builder = new StringBuffer("");
						final String sep = System.getProperty("line.separator");
						part = 10;
						String line;
						// Each line is followed by the platform separator, including the last one.
						// Empty lines are kept here.
						while ((line = in.readLine()) != null) {
							builder.append(line + sep);

						}
						part = 11;
						in.close();
						in = null;
						if (httpsConn != null)
							httpsConn.disconnect();
						part = 13;
						final Message messMsg = new Message();
						httpsConn = null;
						part = 14;
						final Bundle messBundle = new Bundle();
						part = 15;
						messMsg.what = 0;
						httpsConn = null;
						part = 16;
						messBundle.putString("result", builder.toString());
						part = 17;
						messBundle.putString("action", action);
						messMsg.setData(messBundle);
						httpsConn = null;
						part = 18;
						messageHandler.sendMessage(messMsg);

					}
					
				} catch (Throwable e) {
					// A failure here still posts a message, but under "requestresponse" instead of
					// "result". The plain path posts nothing on failure.
					CommonGui.getInstance().logError(3, "WorkerThread HttpsRequest" + " (" + Integer.toString(part) + ") " + url, e);
					try {
						final Message messMsg = new Message();
						final Bundle messBundle = new Bundle();
						messMsg.what = 0;
						messBundle.putString("requestresponse", "ERROR, HttpsRequest exception");
						messBundle.putString("action", action);
						messMsg.setData(messBundle);
						messageHandler.sendMessage(messMsg);
					} catch (Throwable ex) {
					}
				} finally {
					// Cleanup for an early exit. After a normal read, both are already closed and
					// set to null.
					try {
						if (in != null)
							in.close();
					} catch (Throwable e) {
					}
					try {
						if (httpsConn != null) {
							httpsConn.disconnect();
						}
					} catch (Throwable e) {
					}
				}
				
			} else {

				HttpURLConnection conn = null;
				try {
					setName("SettingsHttpRequest");

					CommonGui.getInstance().log(3, "EVENT, " + "settings HttpRequest = " + url);

					part = 3;
					final URL urlco = new URL(url);
					part = 4;
					conn = (HttpURLConnection) urlco.openConnection();
					part = 5;

					conn.setConnectTimeout(12000); // 12s
					conn.setReadTimeout(25000);
					part = 6;
					if (headername != null && headername.length() > 0 && headervalue != null
							&& headervalue.length() > 0)
						conn.setRequestProperty(headername, headervalue);
					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					part = 8;
					conn.setAllowUserInteraction(false);
					part = 9;
					conn.setInstanceFollowRedirects(true);
					part = 10;
					conn.setDoOutput(false);
					conn.setDoInput(true);
					part = 12;
					conn.setRequestMethod("GET");
					part = 13;
					// getResponseCode() already sends the request, so the connect() call below has
					// no further effect.
					conn.getResponseCode();
					part = 15;
					conn.connect();
					part = 16;
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					part = 21;
					final StringBuffer builder = new StringBuffer("");
					final String sep = System.getProperty("line.separator");
					part = 22;
					String line;
					int count = 0;
					// At most 1,000,000 lines are read. Empty lines are dropped, unlike on the
					// secure path.
					while ((line = in.readLine()) != null) {
						count++;
						if (count > 1000000) // limit on the number of lines read
						{
							part = 23;
							CommonGui.getInstance().log(5, "EVENT, " + "settings HttpRequest max read exceeded");
							break;
						}
						if (line != null && line.length() > 0)
							builder.append(line + sep);
						part = 24;
					}

					try {
						in.close();
						in = null;
					} catch (Throwable e) {
					}
					if (conn != null) {
						try {
							conn.disconnect();
							conn = null;
						} catch (Throwable e) {
						}
					}
					part = 26;

					// The whole response body is written to the log.
					CommonGui.getInstance().log(4, "EVENT, " + "settings HttpRequest result: " + builder.toString());
					final Message messMsg = new Message();
					final Bundle messBundle = new Bundle();
					messMsg.what = 0;
					messBundle.putString("action", action);
					messBundle.putString("result", builder.toString());
					messMsg.setData(messBundle);
					messageHandler.sendMessage(messMsg);
				} catch (Throwable e) {
					CommonGui.getInstance().logError(2, "settings HttpRequest" + " (" + Integer.toString(part) + ") " + url, e);
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Throwable e) {
					}
					try {
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Throwable e) {
					}
				}
			}

		}
	}

}
