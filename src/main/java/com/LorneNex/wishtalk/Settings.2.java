package com.LorneNex.wishtalk;

import android.app.ListActivity;
import android.content.Context;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * Settings list screen. The static instance field is what gates every getParameter, setParameter
 * and resetSettingsMap call in InitializeSettings, so those steps are skipped until an instance is
 * assigned.
 */
public class Settings extends ListActivity {

public static Settings instance=null;

/**
 * Recursion guard for InitializeSettings; true except during the nested call after a corrupted
 * file.
 */
static boolean enabled=true;
static boolean busy=false;

public String emptyText="";


/**
 * Builds the in-memory settings for the active account. It loads the settings file when one
 * exists, rebuilds defaults when it does not or was corrupted, and then applies the logging level.
 * It is meant to be called again. An already populated map (5 or more entries) is left as is,
 * apart from the logging step. It never throws; failures are only logged.
 */
public static void InitializeSettings(Context context)
{
	// Step marker, updated as the method progresses and reported only by the catch block.
	int dbg=0;
	
	try 
	{
		dbg=100001;
		CommonGui.getInstance();
		dbg=100002;
		CommonGui.getInstance();
		dbg=100003;
		// Every load, reset and default fill of settingsMap in this method happens under its
		// monitor, so other code locking the same map never sees a half-filled set of defaults.
		synchronized(CommonGui.settingsMap)
		{
			
			dbg=100010;
			String filename=CommonGui.getInstance().getActiveAccSettingsFileName();
			CommonGui.getInstance();
			dbg=100011;
			// A map with fewer than 5 entries counts as not yet loaded. A map already filled by an
			// earlier call, or by the nested call after corruption, is never read from disk again.
			// Example: with 4 entries and an existing file, the file is loaded; with 120 entries
			// it is left alone.
			if ((CommonGui.fileExists(filename) || CommonGui.fileExists(filename+"_backup")) && (CommonGui.settingsMap==null || CommonGui.settingsMap.size()<5))
			{
				dbg=2;
				CommonGui.getInstance().putToDebugLog("EVENT, settings InitializeSettings() - read from file",3);
				CommonGui.loadSettingsFromFile(filename);
				
				// A corrupted load is discarded completely; there is no partial repair.
				dbg=3;
				//check original setting
				if (CommonGui.isSettingsCorrupted())
				{
					dbg=100031;
					// The file is deleted before the nested call so that call does not load the
					// same corrupted file and report it again. If only the _backup file remains,
					// the nested call can still load it, because its load condition accepts either
					// file.
					CommonGui.deleteTextFile(filename);
					dbg=11;
					// The preference defaults to true, so the corruption alert and problem report
					// appear only when a stored preference marks this as not the first run. A new
					// install resets silently.
					if (!CommonGui.getInstance().getPreferenceBool("isfirstrun",true))
					{
						CommonGui.getInstance().showAlertWindow(context,context.getResources().getString(R.string.stalert_title),context.getResources().getString(R.string.stalert_msg),true);
						CommonGui.getInstance().putToDebugLog("ERROR, Settings file corrupt, all settings are reset to default values",2);
						// eventListener may be absent, and then only the debug log records the
						// corruption.
						if (PhoneService.eventListener!=null) PhoneService.eventListener.reportProblem("Settingsfile corrupted");
					}
					// guard against endless recursion while re-initializing
					if (enabled)
					{
						enabled=false;
						// Recursing after the delete re-runs the whole initialization with the
						// corrupted file gone, so the new-user branch below can rebuild defaults.
						// Java monitors are reentrant, so re-entering the settingsMap lock on the
						// same thread does not deadlock. The inner call catches every Throwable
						// itself, so the line that sets enabled back to true always runs.
						InitializeSettings(context);
						enabled=true;
					}
		
				}
				dbg=100032;
	            // After a reload from file, the reset runs only if a Settings instance exists.
	            if (instance!=null) 
	            {
	            	resetSettingsMap();
	            }
			}
			dbg=100004;
			busy=true;
		
			dbg=100021;
			// This is the default-fill branch. It runs only when the active account file is absent
			// and the map still has fewer than 5 entries. After a corrupted file is deleted, the
			// nested call fills the map, and this same test in the outer call then finds at least
			// 5 entries and skips a second fill. The file name is fetched again rather than
			// reusing filename, so it reflects the state after the delete above.
			if (!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()) && (CommonGui.settingsMap==null || CommonGui.settingsMap.size()<5)) //NEW USER
			{
				dbg=100005;
				CommonGui.getInstance().putToDebugLog("EVENT, settings InitializeSettings() - inititialize",3);
				
				// Every default is stored as strings through createSetting; a put for an existing
				// key replaces it.
				CommonGui.settingsMap.put("serveraddress_user",createSetting("","8","20","",""));
				CommonGui.settingsMap.put("upperserver",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("serveraddress_orig",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipusername",createSetting("","1","20","",""));
				CommonGui.settingsMap.put("password",createSetting("","1","20","",""));
				CommonGui.settingsMap.put("settlevelbasic",createSetting("true","-1","-1","",""));
				
				CommonGui.settingsMap.put("submenu_sipsettings",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_media",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_video",createSetting("","6","2","",""));
				CommonGui.settingsMap.put("submenu_calldivert",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_profile",createSetting("","6","0","",""));	
				CommonGui.settingsMap.put("submenu_general",createSetting("","6","0","",""));
				CommonGui.settingsMap.put("submenu_integrate",createSetting("","6","4","",""));
				
				// PhoneCore.tunnelingDefault is used only when it lies within 0..3. Any other
				// value stores "1" instead.
				if (PhoneCore.tunnelingDefault>=0 && PhoneCore.tunnelingDefault<=3) CommonGui.settingsMap.put("usetunneling",createSetting(""+Integer.toString(PhoneCore.tunnelingDefault),"2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
				else CommonGui.settingsMap.put("usetunneling",createSetting("1","2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("register",createSetting("1","2","1",context.getResources().getString(R.string.register__No)+","+context.getResources().getString(R.string.register__Auto_Guess)+","+context.getResources().getString(R.string.register__Yes),"0,1,2"));
				
				// The numeric defaults here and below come from the running phone core, so the
				// phone core must already exist when the defaults are filled. A failure here stops
				// the fill at this point.
				CommonGui.settingsMap.put("registerinterval",createSetting(Long.toString(PhoneService.getPhoneCore().registerInterval),"1","1","",""));
				
				CommonGui.settingsMap.put("cfgcpuspeed",createSetting(Integer.toString(PhoneService.getPhoneCore().cpuSpeed),"2","2",context.getResources().getString(R.string.cfgcpuspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Medium)+","+context.getResources().getString(R.string.cfgcpuspeed__High)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_High),"0,1,2,3,4,5"));
				CommonGui.settingsMap.put("cfgnetworkspeed",createSetting(Integer.toString(PhoneService.getPhoneCore().networkSpeed),"2","2",context.getResources().getString(R.string.cfgnetworkspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgnetworkspeed__Slow)+","+context.getResources().getString(R.string.cfgnetworkspeed__Normal)+","+context.getResources().getString(R.string.cfgnetworkspeed__Fast),"0,1,2,3"));
				
				// The label list and the value list hold the same number of entries in the same
				// order, and the values here are not consecutive. Example: 11 labels (Optimal …
				// OPUS_UWB) against 11 values (-1,1,2,3,4,5,6,8,10,11,13). Inserting a label
				// without inserting its value shifts every entry after it.
				CommonGui.settingsMap.put("codec",createSetting("-1","3","2",context.getResources().getString(R.string.codec__Optimal)+","+context.getResources().getString(R.string.codec__PCMU)+","+context.getResources().getString(R.string.codec__PCMA)+","+context.getResources().getString(R.string.codec__GSM)+","+context.getResources().getString(R.string.codec__iLBC)+","+context.getResources().getString(R.string.codec__SPEEX)+","+context.getResources().getString(R.string.codec__SPEEX_WB)+","+context.getResources().getString(R.string.codec__G729)+","+context.getResources().getString(R.string.codec__OPUS)+","+context.getResources().getString(R.string.codec__OPUS_WB)+","+context.getResources().getString(R.string.codec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
				CommonGui.settingsMap.put("prefcodec",createSetting("-1","3","2",context.getResources().getString(R.string.prefcodec__Auto)+","+context.getResources().getString(R.string.prefcodec__PCMU)+","+context.getResources().getString(R.string.prefcodec__PCMA)+","+context.getResources().getString(R.string.prefcodec__GSM)+","+context.getResources().getString(R.string.prefcodec__iLBC)+","+context.getResources().getString(R.string.prefcodec__SPEEX)+","+context.getResources().getString(R.string.prefcodec__SPEEX_WB)+","+context.getResources().getString(R.string.prefcodec__G729)+","+context.getResources().getString(R.string.prefcodec__OPUS)+","+context.getResources().getString(R.string.prefcodec__OPUS_WB)+","+context.getResources().getString(R.string.prefcodec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
				
				CommonGui.settingsMap.put("dtmfmode",createSetting(Integer.toString(PhoneService.getPhoneCore().dtmfMode),"2","1",context.getResources().getString(R.string.dtmfmode__Disabled)+","+context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+context.getResources().getString(R.string.dtmfmode__Auto)+","+context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+context.getResources().getString(R.string.dtmfmode__NTE)+","+context.getResources().getString(R.string.dtmfmode__Inband)+","+context.getResources().getString(R.string.dtmfmode__Info_Inband),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("audiorecorder",createSetting(Integer.toString(PhoneService.getPhoneCore().audioRecorder),"2","2",context.getResources().getString(R.string.audiorecorder__Default)+","+context.getResources().getString(R.string.audiorecorder__Auto_guess)+","+context.getResources().getString(R.string.audiorecorder__Mic)+","+context.getResources().getString(R.string.audiorecorder__Voice_call)+","+context.getResources().getString(R.string.audiorecorder__Voice_downlink)+","+context.getResources().getString(R.string.audiorecorder__Voice_uplink)+","+context.getResources().getString(R.string.audiorecorder__Voice_communication),"0,1,2,3,4,5,6"));
				// -2147483648 is Integer.MIN_VALUE written out. It is the first value, at the same
				// position as the Default label.
				CommonGui.settingsMap.put("audioplayer",createSetting(Integer.toString(PhoneService.getPhoneCore().audioPlayer),"2","2",context.getResources().getString(R.string.audioplayer__Default)+","+context.getResources().getString(R.string.audioplayer__Alarm_stream)+","+context.getResources().getString(R.string.audioplayer__Music_playback)+","+context.getResources().getString(R.string.audioplayer__Notifications_stream)+","+context.getResources().getString(R.string.audioplayer__Ring_stream)+","+context.getResources().getString(R.string.audioplayer__System_sounds)+","+context.getResources().getString(R.string.audioplayer__Voice_call),"-2147483648,4,3,5,2,1,0"));
				CommonGui.settingsMap.put("speakerphoneplayer",createSetting(Integer.toString(PhoneService.getPhoneCore().speakerphonePlayer),"2","2",context.getResources().getString(R.string.speakerphoneplayer__Default)+","+context.getResources().getString(R.string.speakerphoneplayer__Alarm_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Music_playback)+","+context.getResources().getString(R.string.speakerphoneplayer__Notifications_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Ring_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__System_sounds)+","+context.getResources().getString(R.string.speakerphoneplayer__Voice_call)+","+context.getResources().getString(R.string.speakerphoneplayer__No_change),"-2147483648,4,3,5,2,1,0,6"));
				CommonGui.settingsMap.put("speakerphoneoutput",createSetting("0","2","2",context.getResources().getString(R.string.speakerphoneoutput__Auto_guess)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode)+","+context.getResources().getString(R.string.speakerphoneoutput__VoIP)+","+context.getResources().getString(R.string.speakerphoneoutput__Bluetooth)+","+context.getResources().getString(R.string.speakerphoneoutput__Normal)+","+context.getResources().getString(R.string.speakerphoneoutput__Mode_only)+","+context.getResources().getString(R.string.speakerphoneoutput__No_changes),"0,1,2,3,4,5,6,7"));
				CommonGui.settingsMap.put("incomingcallalert",createSetting(Integer.toString(PhoneService.getPhoneCore().incomingCallAlert),"2","2",context.getResources().getString(R.string.incomingcallalert__Alarm_stream)+","+context.getResources().getString(R.string.incomingcallalert__Music_stream)+","+context.getResources().getString(R.string.incomingcallalert__Notifications_stream)+","+context.getResources().getString(R.string.incomingcallalert__Ring_stream)+","+context.getResources().getString(R.string.incomingcallalert__System_sounds)+","+context.getResources().getString(R.string.incomingcallalert__Voice_call_stream),"4,3,5,2,1,0"));
				CommonGui.settingsMap.put("autousebluetooth",createSetting(Integer.toString(PhoneService.getPhoneCore().autoUseBluetooth),"2","2",context.getResources().getString(R.string.autousebluetooth__Guess)+","+context.getResources().getString(R.string.autousebluetooth__No)+","+context.getResources().getString(R.string.autousebluetooth__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("playring",createSetting(Integer.toString(PhoneService.getPhoneCore().playRing),"2","2",context.getResources().getString(R.string.playring__No)+","+context.getResources().getString(R.string.playring__For_incomming_calls)+","+context.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),"0,1,2"));
				CommonGui.settingsMap.put("playdisc",createSetting("1","2","2",context.getResources().getString(R.string.playdisc__No)+","+context.getResources().getString(R.string.playdisc__Auto)+","+context.getResources().getString(R.string.playdisc__Always)+","+context.getResources().getString(R.string.playdisc__Also),"0,1,2,3"));
				
				CommonGui.settingsMap.put("volumein",createSetting("50","4","2","",""));
				CommonGui.settingsMap.put("volumeout",createSetting("50","4","2","",""));
				
				CommonGui.settingsMap.put("agc_orig",createSetting(Integer.toString(PhoneService.getPhoneCore().agc),"2","2",context.getResources().getString(R.string.agc_orig__No)+","+context.getResources().getString(R.string.agc_orig__Auto)+","+context.getResources().getString(R.string.agc_orig__For_recording)+","+context.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),"0,1,2,3"));
				CommonGui.settingsMap.put("aec_orig",createSetting("-1","8","2",context.getResources().getString(R.string.aec_orig__Auto)+","+context.getResources().getString(R.string.aec_orig__None)+","+context.getResources().getString(R.string.aec_orig__Software)+","+context.getResources().getString(R.string.aec_orig__Native)+","+context.getResources().getString(R.string.aec_orig__Fast)+","+context.getResources().getString(R.string.aec_orig__Decrease_volume),"-1,0,1,2,3,4"));
				CommonGui.settingsMap.put("denoise_orig",createSetting(Integer.toString(PhoneService.getPhoneCore().denoise),"2","2",context.getResources().getString(R.string.denoise_orig__No)+","+context.getResources().getString(R.string.denoise_orig__Auto)+","+context.getResources().getString(R.string.denoise_orig__For_recording)+","+context.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),"0,1,2,3"));
				
				CommonGui.settingsMap.put("plc_orig",createSetting(Integer.toString(PhoneService.getPhoneCore().plc),"2","2",context.getResources().getString(R.string.plc_orig__No)+","+context.getResources().getString(R.string.plc_orig__Automatic)+","+context.getResources().getString(R.string.plc_orig__Yes),"0,1,2"));
				CommonGui.settingsMap.put("silencesupress",createSetting(Integer.toString(PhoneService.getPhoneCore().silenceSuppress),"2","2",context.getResources().getString(R.string.silencesupress__Auto)+","+context.getResources().getString(R.string.silencesupress__No)+","+context.getResources().getString(R.string.silencesupress__Yes),"-1,0,1"));
				
				CommonGui.settingsMap.put("hardwaremedia",createSetting(Integer.toString(PhoneService.getPhoneCore().hardwareMedia),"2","2",context.getResources().getString(R.string.hardwaremedia__Auto)+","+context.getResources().getString(R.string.hardwaremedia__No)+","+context.getResources().getString(R.string.hardwaremedia__Yes),"0,1,2"));
				CommonGui.settingsMap.put("setqos",createSetting(Integer.toString(PhoneService.getPhoneCore().setQos),"2","2",context.getResources().getString(R.string.setqos__Auto)+","+context.getResources().getString(R.string.setqos__No)+","+context.getResources().getString(R.string.setqos__Yes),"0,1,2"));
				CommonGui.settingsMap.put("codecframecount",createSetting(Integer.toString(PhoneService.getPhoneCore().codecFrameCount),"2","2",context.getResources().getString(R.string.codecframecount__Auto)+","+context.getResources().getString(R.string.codecframecount__1)+","+context.getResources().getString(R.string.codecframecount__2)+","+context.getResources().getString(R.string.codecframecount__3)+","+context.getResources().getString(R.string.codecframecount__4)+","+context.getResources().getString(R.string.codecframecount__5)+","+context.getResources().getString(R.string.codecframecount__6),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("doublesendrtp",createSetting(Integer.toString(PhoneService.getPhoneCore().doubleSendRtp),"2","2",context.getResources().getString(R.string.doublesendrtp__No)+","+context.getResources().getString(R.string.doublesendrtp__Yes),"0,1"));
				
				CommonGui.settingsMap.put("ringtimeout",createSetting(Long.toString(PhoneService.getPhoneCore().ringTimeout),"1","1","",""));
				CommonGui.settingsMap.put("calltimeout",createSetting(Long.toString(PhoneService.getPhoneCore().callTimeout),"1","1","",""));
				
				CommonGui.settingsMap.put("forcewifi",createSetting(Integer.toString(PhoneService.getPhoneCore().forceWifi),"2","4",context.getResources().getString(R.string.forcewifi__No)+","+context.getResources().getString(R.string.forcewifi__Auto)+","+context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+context.getResources().getString(R.string.forcewifi__Network_lock)+","+context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+context.getResources().getString(R.string.forcewifi__Extra_lock)+","+context.getResources().getString(R.string.forcewifi__Ultra_lock),"0,1,2,3,4,5,6"));
				// Boolean settings are stored as the strings "true" or "false".
				CommonGui.settingsMap.put("unlockphone",createSetting(Boolean.toString(PhoneService.getPhoneCore().unlockPhone),"0","4","",""));
				CommonGui.settingsMap.put("displaynotification",createSetting(Integer.toString(PhoneCore.displayNotification),"2","4",context.getResources().getString(R.string.displaynotification__Never)+","+context.getResources().getString(R.string.displaynotification__On_calls)+","+context.getResources().getString(R.string.displaynotification__Always),"0,1,2"));
				CommonGui.settingsMap.put("proximitysensor",createSetting(Integer.toString(PhoneService.getPhoneCore().proximitySensor),"2","4",context.getResources().getString(R.string.proximitysensor__No)+","+context.getResources().getString(R.string.proximitysensor__Software)+","+context.getResources().getString(R.string.proximitysensor__Hardware),"0,1,2"));
			
				CommonGui.settingsMap.put("use_stun",createSetting(Integer.toString(PhoneCore.useStun),"2","1",context.getResources().getString(R.string.use_stun__Force_private_IP)+","+context.getResources().getString(R.string.use_stun__No)+","+context.getResources().getString(R.string.use_stun__Stable_symetric_NAT)+","+context.getResources().getString(R.string.use_stun__Stable_NAT)+","+context.getResources().getString(R.string.use_stun__Symetric_NAT)+","+context.getResources().getString(R.string.use_stun__Always)+","+context.getResources().getString(R.string.use_stun__Force),"-1,0,1,2,3,4,5"));
				CommonGui.settingsMap.put("fstunserver",createSetting("","1","1","",""));
				
				CommonGui.settingsMap.put("prack",createSetting(Boolean.toString(PhoneService.getPhoneCore().prack),"0","1","",""));	
				CommonGui.settingsMap.put("signalingport",createSetting("","1","1","",""));
				CommonGui.settingsMap.put("rtpport",createSetting("","1","2","",""));
				CommonGui.settingsMap.put("sendearlymedia",createSetting("false","0","2","",""));
			
				CommonGui.settingsMap.put("jittersize",createSetting(Integer.toString(PhoneService.getPhoneCore().jitterSize),"2","2",context.getResources().getString(R.string.jittersize__No_jitter)+","+context.getResources().getString(R.string.jittersize__Extra_small)+","+context.getResources().getString(R.string.jittersize__Small)+","+context.getResources().getString(R.string.jittersize__Normal)+","+context.getResources().getString(R.string.jittersize__Big)+","+context.getResources().getString(R.string.jittersize__Extra_big)+","+context.getResources().getString(R.string.jittersize__Max),"0,1,2,3,4,5,6"));
				
				CommonGui.settingsMap.put("proxyaddress",createSetting("","1","1","",""));
				CommonGui.settingsMap.put("username",createSetting("","1","1","",""));
				
				CommonGui.settingsMap.put("displayname",createSetting("","1","1","",""));
				
				// The theme labels are literal text rather than resources, so they are not
				// translated. There are 21 labels, matching the values 0 to 20.
				CommonGui.settingsMap.put("theme",createSetting(Integer.toString(PhoneCore.theme),"2","4","Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10,Black","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20"));
				CommonGui.settingsMap.put("showtheme",createSetting(Boolean.toString(PhoneCore.showTheme),"-1","-1","",""));
				
				CommonGui.settingsMap.put("email",createSetting("","1","4","",""));
				
				CommonGui.settingsMap.put("textmessaging",createSetting(Integer.toString(PhoneCore.textMessaging),"2","1",context.getResources().getString(R.string.textmessaging__Auto_guess_or_Ask)+","+context.getResources().getString(R.string.textmessaging__Disable_all)+","+context.getResources().getString(R.string.textmessaging__Disable_incoming)+","+context.getResources().getString(R.string.textmessaging__Disable_outgoing)+","+context.getResources().getString(R.string.textmessaging__SMS_API)+","+context.getResources().getString(R.string.textmessaging__Native_SMS)+","+context.getResources().getString(R.string.textmessaging__Voip_SMS)+","+context.getResources().getString(R.string.textmessaging__Voip_IM),"-1,0,1,2,3,4,5,6"));
				CommonGui.settingsMap.put("textmessaging_dontask",createSetting("def","-1","-1","",""));
				
				CommonGui.settingsMap.put("savetocontacts",createSetting("1","2","4",context.getResources().getString(R.string.savetocontacts__No)+","+context.getResources().getString(R.string.savetocontacts__Ask)+","+context.getResources().getString(R.string.savetocontacts__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("call_access",createSetting("","7","4","",""));
				
				// The value order 0,1,2,5,3,4 is not ascending. Any new label must go at the
				// matching position in both lists.
				CommonGui.settingsMap.put("autoanswer_forward",createSetting(Integer.toString(PhoneService.getPhoneCore().autoAnswerForward),"2","3",context.getResources().getString(R.string.autoanswer_forward__No)+","+context.getResources().getString(R.string.autoanswer_forward__Answer)+","+context.getResources().getString(R.string.autoanswer_forward__Forward)+","+context.getResources().getString(R.string.autoanswer_forward__Transfer)+","+context.getResources().getString(R.string.autoanswer_forward__Ignore)+","+context.getResources().getString(R.string.autoanswer_forward__Reject),"0,1,2,5,3,4"));
				// Four labels with four non-consecutive values: -1,1,6,5.
				CommonGui.settingsMap.put("transfertype",createSetting(Integer.toString(PhoneService.getPhoneCore().transferType),"2","3",context.getResources().getString(R.string.transfertype__Default)+","+context.getResources().getString(R.string.transfertype__Unattended_drop)+","+context.getResources().getString(R.string.transfertype__Unattended_with_hold)+","+context.getResources().getString(R.string.transfertype__Attanded),"-1,1,6,5"));
				CommonGui.settingsMap.put("transfwithreplace",createSetting(Integer.toString(PhoneService.getPhoneCore().transferWithReplace),"2","3",context.getResources().getString(R.string.transfwithreplace__Auto)+","+context.getResources().getString(R.string.transfwithreplace__No)+","+context.getResources().getString(R.string.transfwithreplace__Yes),"-1,0,1"));
				CommonGui.settingsMap.put("callforwardonbusy",createSetting(PhoneService.getPhoneCore().callForwardOnBusy,"1","3","",""));
				// The default "3" is the first value, at the same position as the Auto label, and
				// not the last one.
				CommonGui.settingsMap.put("rejectonvoipbusy",createSetting("3","2","3",context.getResources().getString(R.string.rejectonvoipbusy__Auto)+","+context.getResources().getString(R.string.rejectonvoipbusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),"3,0,1,2"));
				
				CommonGui.settingsMap.put("rejectonphonebusy",createSetting(Integer.toString(PhoneService.getPhoneCore().rejectOnPhoneBusy),"2","3",context.getResources().getString(R.string.rejectonphonebusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Forward_calls),"0,1,2"));
				CommonGui.settingsMap.put("rejectphoneonvoipbusy",createSetting(Integer.toString(PhoneService.getPhoneCore().rejectPhoneOnVoipBusy),"2","3",context.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),"0,1"));
				
				CommonGui.settingsMap.put("voicemail",createSetting(PhoneCore.voicemail,"1","3","",""));
				
				CommonGui.settingsMap.put("techprefix",createSetting(PhoneService.getPhoneCore().techPrefix,"1","3","",""));
				CommonGui.settingsMap.put("filters",createSetting("","5","3","",""));
				
				// With this default, the logging block at the end of the method stays off until
				// "log" is changed.
				CommonGui.settingsMap.put("loglevel",createSetting("1","1","4","",""));
				CommonGui.settingsMap.put("log",createSetting("false","0","4","",""));
				
				CommonGui.settingsMap.put("auliansw",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("auliansw2",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("code_version",createSetting(Integer.toString(CommonGui.getInstance().getVersionCode()),"-1","-1","",""));
				
				// branded values take precedence over the bundled resources
				String appnamestr=context.getResources().getString(R.string.app_name).trim();
				// A non-empty branded value from PhoneCore wins over the bundled resource. Both
				// are trimmed, so whitespace from either source is never stored.
				String appname=PhoneCore.appName!=null && PhoneCore.appName.length()>0?PhoneCore.appName.trim():appnamestr;
				CommonGui.settingsMap.put("app_name",createSetting(appname,"-1","-1","",""));
				String newuserregstr=context.getResources().getString(R.string.new_user_reg_uri).trim();
				String newuserreg=PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0?PhoneCore.newUserRegUri.trim():newuserregstr;
				CommonGui.settingsMap.put("new_user_reg_uri",createSetting(newuserreg,"-1","-1","",""));
				
				String providerstr=context.getResources().getString(R.string.provider_uri).trim();
				String provider=PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0?PhoneCore.providerUri.trim():providerstr;
       			CommonGui.settingsMap.put("provider_uri",createSetting(provider,"-1","-1","",""));
				String accountstr=context.getResources().getString(R.string.account_uri).trim();
				String account=PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0?PhoneCore.accountUri.trim():accountstr;
       			CommonGui.settingsMap.put("account_uri",createSetting(account,"-1","-1","",""));
				String rechargestr=context.getResources().getString(R.string.recharge_uri).trim();
				String recharge=PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0?PhoneCore.rechargeUri.trim():rechargestr;
       			CommonGui.settingsMap.put("recharge_uri",createSetting(recharge,"-1","-1","",""));
				String p2pstr=context.getResources().getString(R.string.p2p_uri).trim();
				String p2p=PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0?PhoneCore.p2pUri.trim():p2pstr;
       			CommonGui.settingsMap.put("p2p_uri",createSetting(p2p,"1","3","",""));
				String callbackstr=context.getResources().getString(R.string.callback_uri).trim();
				String callback=PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0?PhoneCore.callbackUri.trim():callbackstr;
       			CommonGui.settingsMap.put("callback_uri",createSetting(callback,"1","3","",""));
				String smsstr=context.getResources().getString(R.string.sms_uri).trim();
				String sms=PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0?PhoneCore.smsUri.trim():smsstr;
       			CommonGui.settingsMap.put("sms_uri",createSetting(sms,"1","3","",""));
       			// This key has no PhoneCore override and always comes from the resource.
       			CommonGui.settingsMap.put("sms_uri_recieve",createSetting(context.getResources().getString(R.string.sms_uri_recieve).trim(),"-1","-1","",""));
				String balancestr=context.getResources().getString(R.string.balance_uri).trim();
				String balance=PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0?PhoneCore.balanceUri.trim():balancestr;
       			CommonGui.settingsMap.put("balance_uri",createSetting(balance,"1","3","",""));
				String ratingstr=context.getResources().getString(R.string.rating_uri).trim();
				String rating=PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0?PhoneCore.ratingUri.trim():ratingstr;
       			CommonGui.settingsMap.put("rating_uri",createSetting(rating,"1","3","",""));
       			
       			// When PhoneCore carries no company name, the key is stored as an empty string and
       			// is still present.
       			String companynamestr=PhoneCore.companyName!=null && PhoneCore.companyName.length()>0?PhoneCore.companyName.trim():"";
       			CommonGui.settingsMap.put("companyname",createSetting(companynamestr,"-1","-1","",""));
				
				CommonGui.settingsMap.put("last_callback_nr",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("usevoip",createSetting(Integer.toString(PhoneCore.useVoip),"2","3",context.getResources().getString(R.string.usevoip__never)+","+context.getResources().getString(R.string.usevoip__on_wifi)+","+context.getResources().getString(R.string.usevoip__very_good_network)+","+context.getResources().getString(R.string.usevoip__medium_network)+","+context.getResources().getString(R.string.usevoip__any_network)+","+context.getResources().getString(R.string.usevoip__cannot_register)+","+context.getResources().getString(R.string.usevoip__no_network)+","+context.getResources().getString(R.string.usevoip__always),"0,1,2,3,4,5,6,7"));
				
				CommonGui.settingsMap.put("accessnumber",createSetting(PhoneCore.accessNumber,"1","3","",""));
				
				CommonGui.settingsMap.put("accounts",createSetting("","5","1","",""));
				
				CommonGui.settingsMap.put("reset_settings",createSetting("","8","4","",""));
				CommonGui.settingsMap.put("androidvoicerecording",createSetting("false","0","4","",""));
				
				CommonGui.settingsMap.put("ringtone",createSetting("","8","4",context.getResources().getString(R.string.ringtone__Ringtone1)+","+context.getResources().getString(R.string.ringtone__Ringtone2)+","+context.getResources().getString(R.string.ringtone__Ringtone3),"0,1,2"));
			
				CommonGui.settingsMap.put("changesptoring",createSetting(Integer.toString(PhoneService.getPhoneCore().changeSpToRing),"2","1",context.getResources().getString(R.string.changesptoring__Do_nothing)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_media_and_playnack)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),"0,1,2,3,4"));
			
				CommonGui.settingsMap.put("transport",createSetting(Integer.toString(PhoneService.getPhoneCore().transport),"2","1",context.getResources().getString(R.string.transport__Auto)+","+context.getResources().getString(R.string.transport__UDP)+","+context.getResources().getString(R.string.transport__TCP)+","+context.getResources().getString(R.string.transport__TLS)+","+context.getResources().getString(R.string.transport__HTTP_tunneling)+","+context.getResources().getString(R.string.transport__HTTP_proxy_connect),"-1,0,1,2,3,4"));
			
				CommonGui.settingsMap.put("defmute",createSetting(Integer.toString(PhoneService.getPhoneCore().defMute),"2","2",context.getResources().getString(R.string.defmute__Default)+","+context.getResources().getString(R.string.defmute__Both)+","+context.getResources().getString(R.string.defmute__Speakers_only)+","+context.getResources().getString(R.string.defmute__Mic_only),"2,3,1,2"));
				CommonGui.settingsMap.put("automute",createSetting(Integer.toString(PhoneService.getPhoneCore().autoMute),"2","3",context.getResources().getString(R.string.automute__No)+","+context.getResources().getString(R.string.automute__On_incoming_call)+","+context.getResources().getString(R.string.automute__On_outgoing_call)+","+context.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.automute__On_other_line_button_click),"0,1,2,3,4"));
				CommonGui.settingsMap.put("autohold",createSetting(Integer.toString(PhoneService.getPhoneCore().autoHold),"2","3",context.getResources().getString(R.string.autohold__No)+","+context.getResources().getString(R.string.autohold__On_incoming_call)+","+context.getResources().getString(R.string.autohold__On_outgoing_call)+","+context.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.autohold__On_other_line_button_click),"0,1,2,3,4"));

				CommonGui.settingsMap.put("customsipheader",createSetting(PhoneService.getPhoneCore().customSipHeader,"1","1","",""));
				CommonGui.settingsMap.put("checksrvrecords",createSetting(Integer.toString(PhoneService.getPhoneCore().checkSrvRecords),"2","1",context.getResources().getString(R.string.checksrvrecords__Auto)+","+context.getResources().getString(R.string.checksrvrecords__Dont)+","+context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+context.getResources().getString(R.string.checksrvrecords__check_also),"-1,0,1,2,3,4"));
				
				CommonGui.settingsMap.put("sendrtponmuted",createSetting(Boolean.toString(PhoneService.getPhoneCore().sendRtpOnMuted),"0","2","",""));
				
				CommonGui.settingsMap.put("capabilityrequest",createSetting("false","0","1","",""));
				// Nine comma-separated zeros; the count is part of the stored default.
				CommonGui.settingsMap.put("devtest",createSetting("0,0,0,0,0,0,0,0,0","8","1","",""));
			
				CommonGui.settingsMap.put("enableaudio",createSetting(Boolean.toString(PhoneService.getPhoneCore().enableAudio),"0","3","",""));
				CommonGui.settingsMap.put("settobasefunctionality",createSetting("true","8","0","",""));
				
				CommonGui.settingsMap.put("dialerintegration",createSetting(Integer.toString(PhoneCore.dialerIntegration),"2","5",context.getResources().getString(R.string.dialerintegration__Disabled)+","+context.getResources().getString(R.string.dialerintegration__Ask)+","+context.getResources().getString(R.string.dialerintegration__Always_voip)+","+context.getResources().getString(R.string.dialerintegration__Always_native),"0,1,2,3"));
				
				CommonGui.settingsMap.put("screenrotation",createSetting("0","2","4",context.getResources().getString(R.string.screenrotation__Auto)+","+context.getResources().getString(R.string.screenrotation__No)+","+context.getResources().getString(R.string.screenrotation__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("audiobufferlength",createSetting(Integer.toString(PhoneService.getPhoneCore().audioBufferLength),"1","2","",""));
				CommonGui.settingsMap.put("keepaliveival",createSetting(Long.toString(PhoneService.getPhoneCore().keepAliveInterval),"1","1","",""));
				CommonGui.settingsMap.put("cpualwayspartiallock",createSetting(Boolean.toString(PhoneService.getPhoneCore().cpuAlwaysPartialLock),"0","4","",""));
				CommonGui.settingsMap.put("disablewbforpstn",createSetting(Integer.toString(PhoneService.getPhoneCore().disableWbForPstn),"2","2",context.getResources().getString(R.string.disablewbforpstn__No)+","+context.getResources().getString(R.string.disablewbforpstn__Yes)+","+context.getResources().getString(R.string.disablewbforpstn__Yes_always),"0,1,2"));
				
				CommonGui.settingsMap.put("callback_accessnumber",createSetting(PhoneCore.callbackAccessNumber,"1","3","",""));
				
				CommonGui.settingsMap.put("storecallhistory",createSetting(Integer.toString(PhoneCore.storeCallHistory),"2","4",context.getResources().getString(R.string.storecallhistory__Local_Native)+","+context.getResources().getString(R.string.storecallhistory__Local)+","+context.getResources().getString(R.string.storecallhistory__Native)+","+context.getResources().getString(R.string.storecallhistory__No_history),"0,1,2,3"));
				
				CommonGui.settingsMap.put("keepdeviceawakeincall",createSetting(Integer.toString(PhoneService.getPhoneCore().keepDeviceAwakeInCall),"2","4",context.getResources().getString(R.string.keepdeviceawakeincall__No)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Basic_only)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Auto)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Always_full),"0,1,2,3,4"));
				
				CommonGui.settingsMap.put("speakermode",createSetting(Integer.toString(PhoneService.getPhoneCore().speakerMode),"2","2",context.getResources().getString(R.string.speakermode__Auto)+","+context.getResources().getString(R.string.speakermode__Never)+","+context.getResources().getString(R.string.speakermode__Always),"0,1,2"));
				CommonGui.settingsMap.put("focusaudio",createSetting(Integer.toString(PhoneService.getPhoneCore().focusAudio),"2","2",context.getResources().getString(R.string.focusaudio__Auto_guess)+","+context.getResources().getString(R.string.focusaudio__No)+","+context.getResources().getString(R.string.focusaudio__Yes),"0,1,2"));
			
				CommonGui.settingsMap.put("useroutingapi",createSetting(Integer.toString(PhoneService.getPhoneCore().useRoutingApi),"2","2",context.getResources().getString(R.string.useroutingapi__Auto)+","+context.getResources().getString(R.string.useroutingapi__No)+","+context.getResources().getString(R.string.useroutingapi__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("integrateifwifionly", createSetting("false","0","5","",""));
				CommonGui.settingsMap.put("nativefilterallow", createSetting("","1","5","",""));
				CommonGui.settingsMap.put("nativefilterblock", createSetting("","1","5","",""));
				
				// Each of these keys is present even when PhoneCore has no value, holding an empty
				// string instead of null.
				CommonGui.settingsMap.put("supportpageuri", createSetting(PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0?PhoneCore.supportPageUri.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("supportmail", createSetting(PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0?PhoneCore.supportMail.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("helpurl", createSetting(PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0?PhoneCore.helpUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("licenseurl", createSetting(PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0?PhoneCore.licenseUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("extramenuurl", createSetting(PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0?PhoneCore.extraMenuUrl.trim():"","-1","-1","",""));
	        	CommonGui.settingsMap.put("extramenutxt", createSetting(PhoneCore.extraMenuText!=null && PhoneCore.extraMenuText.length()>0?PhoneCore.extraMenuText.trim():"","-1","-1","",""));
				
				CommonGui.settingsMap.put("proversioncallcount",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("magicnumber",createSetting("99","-1","-1","",""));
				CommonGui.settingsMap.put("upgradesettfromdatabase",createSetting("true","-1","-1","",""));
				// The default "4" is the second value, at the same position as On_Request. Values
				// step by 2 from 2 to 10.
				CommonGui.settingsMap.put("cfgvideo",createSetting("4","2","8",context.getResources().getString(R.string.cfgvideo__Never)+","+context.getResources().getString(R.string.cfgvideo__On_Request)+","+context.getResources().getString(R.string.cfgvideo__Ask)+","+context.getResources().getString(R.string.cfgvideo__Autoaccept)+","+context.getResources().getString(R.string.cfgvideo__Always),"2,4,6,8,10"));
				// Six labels with six non-consecutive values: 0,4,6,8,10,15.
				CommonGui.settingsMap.put("video_profile",createSetting(Integer.toString(PhoneService.getPhoneCore().videoProfile),"2","8",context.getResources().getString(R.string.video_profile__Auto)+","+context.getResources().getString(R.string.video_profile__Low)+","+context.getResources().getString(R.string.video_profile__Medium)+","+context.getResources().getString(R.string.video_profile__High)+","+context.getResources().getString(R.string.video_profile__Ultra)+","+context.getResources().getString(R.string.video_profile__Extra),"0,4,6,8,10,15"));
				
				CommonGui.settingsMap.put("use_h263",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_h264",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_vp8",createSetting("true","0","8","",""));
				CommonGui.settingsMap.put("use_vp9",createSetting("true","0","8","",""));
				
				CommonGui.settingsMap.put("lastautoprov",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("loglastusage",createSetting("0","-1","-1","",""));
				// The first entry depends on the phone core version. It is "0" from version 1400
				// up and "-2" below that or when there is no core. Example result for a newer
				// core: "0,5,9,8,10,12,1,3,-2".
				String calfunnumber=(PhoneService.getPhoneCore()!=null && PhoneService.getPhoneCore().getVersionNumber()>=1400?"0":"-2")+",5,9,8,10,12,1,3,-2";
				CommonGui.settingsMap.put("callfunctionsbtnusage",createSetting(calfunnumber,"-1","-1","",""));
				CommonGui.settingsMap.put("callfunctions_lastclicked",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("redial",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("vibrate",createSetting(Integer.toString(PhoneService.getPhoneCore().vibrate),"2","4",context.getResources().getString(R.string.vibrate__Auto)+","+context.getResources().getString(R.string.vibrate__Never)+","+context.getResources().getString(R.string.vibrate__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("video_fps",createSetting("0","1","8","",""));
				CommonGui.settingsMap.put("setfinalcodec",createSetting(Integer.toString(PhoneService.getPhoneCore().setFinalCodec),"2","2",context.getResources().getString(R.string.setfinalcodec__Never)+","+context.getResources().getString(R.string.setfinalcodec__Auto)+","+context.getResources().getString(R.string.setfinalcodec__On_multiple_codec)+","+context.getResources().getString(R.string.setfinalcodec__Always),  "0,1,2,3"));
				
				CommonGui.settingsMap.put("use_rport",createSetting("1","2","1",context.getResources().getString(R.string.use_rport__No)+","+context.getResources().getString(R.string.use_rport__On_simmetric_nat)+","+context.getResources().getString(R.string.use_rport__Always)+","+context.getResources().getString(R.string.use_rport__Even_on_public_ip)+","+context.getResources().getString(R.string.use_rport__Request_but_dont_use),"0,1,2,3,9"));
				
				CommonGui.settingsMap.put("natopenpackets",createSetting(Integer.toString(PhoneService.getPhoneCore().natOpenPackets),"1","1","",""));
				CommonGui.settingsMap.put("video_accept_checkbox",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("successfulcalls",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("wasrated",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("lastratedate",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("hidemyidentity",createSetting(Boolean.toString(PhoneService.getPhoneCore().hideMyIdentity),"0","1","",""));

				CommonGui.settingsMap.put("last_transfer_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("last_conference_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("last_forward_number",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("validprovisioning",createSetting("false","-1","-1","",""));
				
				CommonGui.settingsMap.put("language",createSetting("en","-1","-1","",""));
				CommonGui.settingsMap.put("statusbarheight",createSetting("0","-1","-1","",""));		

				// countryprefix exists only when PhoneCore is enabled. Detection runs only when
				// the cache holds no prefix yet, so an already known prefix is not overwritten.
				if (PhoneCore.enabled)
				{
					CommonGui.settingsMap.put("countryprefix",createSetting("1","1","0","",""));
					if (PhoneCore.enabled && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<=0)) CommonGui.autoSetCountryPrefix();
				}
				
				// Branding texts below follow the same rule: a trimmed PhoneCore value when
				// non-empty, otherwise an empty string.
				String popupstr=PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0?PhoneCore.messagePopup.trim():"";					
				CommonGui.settingsMap.put("messagepopup", createSetting(popupstr,"-1","-1","",""));

				String logourl=PhoneCore.logo!=null && PhoneCore.logo.length()>0?PhoneCore.logo.trim():"";					
				CommonGui.settingsMap.put("logo",createSetting(logourl,"1","3","",""));	
				
				String headertext=PhoneCore.header!=null && PhoneCore.header.length()>0?PhoneCore.header.trim():"";					
				CommonGui.settingsMap.put("header",createSetting(headertext,"1","3","",""));
				String footertext=PhoneCore.footer!=null && PhoneCore.footer.length()>0?PhoneCore.footer.trim():"";					
				CommonGui.settingsMap.put("footer",createSetting(footertext,"1","3","",""));
				String advertisement=PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0?PhoneCore.advertisement.trim():"";					
				CommonGui.settingsMap.put("advertisement",createSetting(advertisement,"1","3","",""));		
				String servlabel=PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0?PhoneCore.serverLabel.trim():"";					
				CommonGui.settingsMap.put("server_label",createSetting(servlabel,"1","3","",""));	
				
				CommonGui.settingsMap.put("numexistscalled",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("lastnumexists",createSetting("0","-1","-1","",""));	
				
				CommonGui.settingsMap.put("servercontacts",createSetting("","-1","-1","",""));
				// Labels and values are the same literal strings, so the stored value is the
				// status name itself.
				CommonGui.settingsMap.put("presencestatus",createSetting("Online","2","9","Online,Away,DND,Invisible,Offline","Online,Away,DND,Invisible,Offline"));
				CommonGui.settingsMap.put("lastverifyuser",createSetting("0","-1","-1","",""));	
				
				CommonGui.settingsMap.put("srvcontacts",createSetting("","-1","-1","",""));	
				CommonGui.settingsMap.put("use_fast_ice",createSetting("1","2","1",context.getResources().getString(R.string.use_fast_ice__No)+","+context.getResources().getString(R.string.use_fast_ice__Auto)+","+context.getResources().getString(R.string.use_fast_ice__Yes)+","+context.getResources().getString(R.string.use_fast_ice__Always),"0,1,2,3"));
				CommonGui.settingsMap.put("keepcallhistory",createSetting("90","1","4","",""));
				CommonGui.settingsMap.put("mediaencryption",createSetting(Integer.toString(PhoneService.getPhoneCore().mediaEncryption),"2","2",context.getResources().getString(R.string.mediaencryption__AutoGuess)+","+context.getResources().getString(R.string.mediaencryption__No)+","+context.getResources().getString(R.string.mediaencryption__Auto)+","+context.getResources().getString(R.string.mediaencryption__SRTP),"-1,0,1,2"));
				
				CommonGui.settingsMap.put("isfirststart",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("showaddshortcut",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("extraoption",createSetting("","1","4","",""));
				CommonGui.settingsMap.put("blocked_contacts",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("login_phone",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("webphoneautoprov",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("chatnamecache",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipuri_cache",createSetting("","-1","-1","",""));
				CommonGui.settingsMap.put("sipuri_cache_called",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("keypadfeedback",createSetting("3","2","4",context.getResources().getString(R.string.keypadfeedback__None)+","+context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+context.getResources().getString(R.string.keypadfeedback__Sound)+","+context.getResources().getString(R.string.keypadfeedback__Both),"0,1,2,3"));
				
				// The basic-auth user and password keys exist only when PhoneCore.httpBasicAuth is
				// longer than 3 characters. Both start empty.
				if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>3)
				{
					CommonGui.settingsMap.put("httpbasicauth_usr",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("httpbasicauth_pwd",createSetting("","-1","-1","",""));
				}
				
				CommonGui.settingsMap.put("wifionly",createSetting(Integer.toString(PhoneCore.wifiOnly),"2","4",context.getResources().getString(R.string.wifionly__No)+","+context.getResources().getString(R.string.wifionly__Warn)+","+context.getResources().getString(R.string.wifionly__Block),"0,1,2"));
				CommonGui.settingsMap.put("runservice",createSetting(Integer.toString(PhoneCore.runService),"2","4",context.getResources().getString(R.string.runservice__Auto)+","+context.getResources().getString(R.string.runservice__No)+","+context.getResources().getString(R.string.runservice__Yes)+","+context.getResources().getString(R.string.runservice__Yes_Foreground),"-1,0,1,2"));
				CommonGui.settingsMap.put("killonexit",createSetting(Boolean.toString(PhoneCore.killOnExit),"0","4","",""));
				CommonGui.settingsMap.put("enabledirectcalls",createSetting(Integer.toString(PhoneService.getPhoneCore().enableDirectCalls),"2","3",context.getResources().getString(R.string.enabledirectcalls__No)+","+context.getResources().getString(R.string.enabledirectcalls__Check)+","+context.getResources().getString(R.string.enabledirectcalls__Always)+","+context.getResources().getString(R.string.enabledirectcalls__Crossdomain),"0,1,2,3"));
				// The install time is taken when the defaults are first filled, so it changes
				// again after a corrupted file forces a refill.
				CommonGui.settingsMap.put("appinstalltime",createSetting(Long.toString(PhoneCore.currentTime()),"-1","-1","",""));
				CommonGui.settingsMap.put("lastincalltime",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("exitnotify",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("realm",createSetting(PhoneService.getPhoneCore().realm,"1","1","",""));
				
				CommonGui.settingsMap.put("operation_mode",createSetting(Integer.toString(PhoneService.getPhoneCore().operationMode),"2","4",context.getResources().getString(R.string.operation_mode__Default)+","+context.getResources().getString(R.string.operation_mode__Adapt)+","+context.getResources().getString(R.string.operation_mode__Saver)+","+context.getResources().getString(R.string.operation_mode__Running),"-1,0,1,2"));
				CommonGui.settingsMap.put("fine_tune",createSetting(Integer.toString(PhoneService.getPhoneCore().fineTune),"2","4",context.getResources().getString(R.string.fine_tune__Default)+","+context.getResources().getString(R.string.fine_tune__Adapt)+","+context.getResources().getString(R.string.fine_tune__Bandwidth)+","+context.getResources().getString(R.string.fine_tune__HighBandwidth)+","+context.getResources().getString(R.string.fine_tune__Cpu)+","+context.getResources().getString(R.string.fine_tune__All)+","+context.getResources().getString(R.string.fine_tune__High),"-1,0,1,2,3,4,5"));
				
				CommonGui.settingsMap.put("scheduledwakeup",createSetting(Integer.toString(PhoneService.getPhoneCore().scheduledWakeup),"2","4",context.getResources().getString(R.string.scheduledwakeup__No)+","+context.getResources().getString(R.string.scheduledwakeup__Auto)+","+context.getResources().getString(R.string.scheduledwakeup__Force),"0,1,2"));
				CommonGui.settingsMap.put("offlinechat",createSetting(Integer.toString(PhoneCore.offlineChat),"2","1",context.getResources().getString(R.string.offlinechat__No)+","+context.getResources().getString(R.string.offlinechat__Resend)+","+context.getResources().getString(R.string.offlinechat__Always),"0,1,2"));
				
				CommonGui.settingsMap.put("acceptsrvexpire",createSetting(Integer.toString(PhoneService.getPhoneCore().acceptSrvExpire),"2","1",context.getResources().getString(R.string.acceptsrvexpire__No)+","+context.getResources().getString(R.string.acceptsrvexpire__YesContact)+","+context.getResources().getString(R.string.acceptsrvexpire__YesGlobal),"0,1,2"));
				CommonGui.settingsMap.put("ringincall",createSetting(Integer.toString(PhoneService.getPhoneCore().ringInCall),"2","4",context.getResources().getString(R.string.ringincall__No)+","+context.getResources().getString(R.string.ringincall__Only)+","+context.getResources().getString(R.string.ringincall__Yes),"0,1,2"));
				
				CommonGui.settingsMap.put("beeponconnect",createSetting(Integer.toString(PhoneService.getPhoneCore().beepOnConnect),"2","4",context.getResources().getString(R.string.beeponconnect__Disabled)+","+context.getResources().getString(R.string.beeponconnect__Auto)+","+context.getResources().getString(R.string.beeponconnect__In)+","+context.getResources().getString(R.string.beeponconnect__Out)+","+context.getResources().getString(R.string.beeponconnect__All),"0,1,2,3,4"));
				
				CommonGui.settingsMap.put("ackforauthrequest",createSetting(Integer.toString(PhoneService.getPhoneCore().ackForAuthRequest),"2","1",context.getResources().getString(R.string.ackforauthrequest__No)+","+context.getResources().getString(R.string.ackforauthrequest__Yes),"0,1"));
				
				CommonGui.settingsMap.put("canreach_wpvideo",createSetting("-1","-1","-1","",""));
				
				// keep the current push setting if it is already known
				String defpushval=Integer.toString(PhoneCore.enablePush);
				// Once contacts are loaded and a Settings instance exists, the push value already
				// held by the settings is kept instead of being reset to the PhoneCore default.
				if (CommonGui.contactsByName!=null && CommonGui.contactsByName.size()>0 && instance!=null)
				{
					defpushval=getParameter("enablepush");
				}
				// A null or empty stored push value falls back to PhoneCore.enablePush, so the key
				// is never stored empty.
				String pushval=defpushval==null || defpushval.length()<=0?Integer.toString(PhoneCore.enablePush):defpushval;
				CommonGui.settingsMap.put("enablepush",createSetting(pushval,"2","4",context.getResources().getString(R.string.enablepush__Auto)+","+context.getResources().getString(R.string.enablepush__No)+","+context.getResources().getString(R.string.enablepush__YesAuto)+","+context.getResources().getString(R.string.enablepush__YesDirect)+","+context.getResources().getString(R.string.enablepush__YesGateway),   "-1,0,1,2,3"));
				
				CommonGui.settingsMap.put("callbackonincomingvideo",createSetting(Integer.toString(PhoneService.getPhoneCore().callbackOnIncomingVideo),"2","8",context.getResources().getString(R.string.callbackonincomingvideo__Auto)+","+context.getResources().getString(R.string.callbackonincomingvideo__No)+","+context.getResources().getString(R.string.callbackonincomingvideo__Yes),   "-1,0,1"));
				// Values run -1,2,1,0, so the position in the list, not the number, lines each
				// value up with its label.
				CommonGui.settingsMap.put("callreceiver",createSetting(Integer.toString(PhoneService.getPhoneCore().callReceiver),"2","4",context.getResources().getString(R.string.callreceiver__Auto)+","+context.getResources().getString(R.string.callreceiver__Always)+","+context.getResources().getString(R.string.callreceiver__Enable)+","+context.getResources().getString(R.string.callreceiver__Disable),   "-1,2,1,0"));
				// Five labels with five values: -1,-2,2,3,4.
				CommonGui.settingsMap.put("holdtypeonhold",createSetting(Integer.toString(PhoneService.getPhoneCore().holdTypeOnHold),"2","3",context.getResources().getString(R.string.holdtypeonhold__auto)+","+context.getResources().getString(R.string.holdtypeonhold__never)+","+context.getResources().getString(R.string.holdtypeonhold__hold)+","+context.getResources().getString(R.string.holdtypeonhold__otherparty)+","+context.getResources().getString(R.string.holdtypeonhold__both),  "-1,-2,2,3,4"));
				
				CommonGui.settingsMap.put("video_bandwidth",createSetting(Integer.toString(PhoneService.getPhoneCore().videoBandwidth),"1","8","",""));
				
				CommonGui.settingsMap.put("forcereregister",createSetting(Integer.toString(PhoneCore.getInstance().forceReregister),"-1","-1","",""));					
				
				CommonGui.settingsMap.put("sendchatonenter",createSetting(Boolean.toString(PhoneCore.getInstance().sendChatOnEnter),"0","4","",""));
				CommonGui.settingsMap.put("androidspeaker",createSetting(Integer.toString(PhoneService.getPhoneCore().androidSpeaker),"2","8",context.getResources().getString(R.string.androidspeaker__yes)+","+context.getResources().getString(R.string.androidspeaker__no),"0,1"));
				CommonGui.settingsMap.put("video_width",createSetting(Integer.toString(PhoneCore.getInstance().videoWidth),"1","8","",""));
				CommonGui.settingsMap.put("video_height",createSetting(Integer.toString(PhoneCore.getInstance().videoHeight),"1","8","",""));
				
				CommonGui.settingsMap.put("enablepresence",createSetting(Integer.toString(PhoneCore.enablePresence),"2","1",context.getResources().getString(R.string.enablepresence__no)+","+context.getResources().getString(R.string.enablepresence__auto)+","+context.getResources().getString(R.string.enablepresence__always)+","+context.getResources().getString(R.string.enablepresence__must),"0,1,2,3"));
				CommonGui.settingsMap.put("enableblf",createSetting(Integer.toString(PhoneCore.enableBlf),"2","1",context.getResources().getString(R.string.enableblf__no)+","+context.getResources().getString(R.string.enableblf__auto)+","+context.getResources().getString(R.string.enableblf__always)+","+context.getResources().getString(R.string.enableblf__must),"0,1,2,3"));
				
				CommonGui.settingsMap.put("blf_list",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("autorestart",createSetting(Integer.toString(PhoneCore.autoRestart),"2","4",context.getResources().getString(R.string.autorestart__No)+","+context.getResources().getString(R.string.autorestart__Yes),"0,1"));
				
				CommonGui.settingsMap.put("askforwhitelist",createSetting(Integer.toString(PhoneCore.askForWhitelist),"2","4",context.getResources().getString(R.string.askforwhitelist__No)+","+context.getResources().getString(R.string.askforwhitelist__Yes)+","+context.getResources().getString(R.string.askforwhitelist__Force),"0,1,2"));

				CommonGui.settingsMap.put("isfcmworking",createSetting("true","-1","-1","",""));
				CommonGui.settingsMap.put("lastcallsucceded",createSetting("false","-1","-1","",""));
				
				CommonGui.settingsMap.put("hasmissedcallnot",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("hasmissedchatnot",createSetting("false","-1","-1","",""));
				CommonGui.settingsMap.put("startpage_disp_count",createSetting("0","-1","-1","",""));
			
				CommonGui.settingsMap.put("profilestatustext",createSetting("","1","9","",""));
				CommonGui.settingsMap.put("share_location",createSetting("0","2","9",context.getResources().getString(R.string.share_location__no)+","+context.getResources().getString(R.string.share_location__yes),"0,1"));
				CommonGui.settingsMap.put("profilepicture",createSetting("","1","9","",""));
				CommonGui.settingsMap.put("profilehistory",createSetting("","-1","-1","",""));

				CommonGui.settingsMap.put("bservicepopupdieplayed",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("recentcontacts",createSetting(Integer.toString(PhoneCore.recentContacts),"2","4",context.getResources().getString(R.string.recentcontacts__Auto)+","+context.getResources().getString(R.string.recentcontacts__No)+","+context.getResources().getString(R.string.recentcontacts__Always),"-1,0,1"));
				CommonGui.settingsMap.put("removefromtask",createSetting(Integer.toString(PhoneCore.removeFromTask),"2","4",context.getResources().getString(R.string.removefromtask__No)+","+context.getResources().getString(R.string.removefromtask__ExitUnreg)+","+context.getResources().getString(R.string.removefromtask__Always),"0,1,2"));
				CommonGui.settingsMap.put("alwaysallowlowcodec",createSetting(Integer.toString(PhoneCore.alwaysAllowLowCodec),"2","2",context.getResources().getString(R.string.alwaysallowlowcodec__No)+","+context.getResources().getString(R.string.alwaysallowlowcodec__Auto)+","+context.getResources().getString(R.string.alwaysallowlowcodec__Always),"0,1,2"));

				CommonGui.settingsMap.put("historyfilter",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("sortcontacts",createSetting(Integer.toString(PhoneCore.sortContacts),"-1","-1","",""));
				CommonGui.settingsMap.put("filtercontacts",createSetting(Integer.toString(PhoneCore.filterContacts),"-1","-1","",""));
				
				CommonGui.settingsMap.put("numrewriterulesadv",createSetting("","5","3","",""));
				
				CommonGui.settingsMap.put("backexit",createSetting(Integer.toString(PhoneCore.backExit),"2","4",context.getResources().getString(R.string.backexit__Default)+","+context.getResources().getString(R.string.backexit__KeepRunning)+","+context.getResources().getString(R.string.backexit__Unregister)+","+context.getResources().getString(R.string.backexit__Ask),"0,1,2,3"));
				CommonGui.settingsMap.put("editbeforecall",createSetting(Integer.toString(PhoneCore.editBeforeCall),"2","4",context.getResources().getString(R.string.editbeforecall__No)+","+context.getResources().getString(R.string.editbeforecall__OnMainPage)+","+context.getResources().getString(R.string.editbeforecall__Always),"0,1,2"));
		        
				CommonGui.settingsMap.put("serveraddressbook_status",createSetting("0","-1","-1","",""));

				CommonGui.settingsMap.put("ever_started",createSetting("false","-1","-1","",""));

				CommonGui.settingsMap.put("ct_img_cache",createSetting("","-1","-1","",""));    								
				CommonGui.settingsMap.put("advancedloginsettings2",createSetting("","6","1","",""));

				CommonGui.settingsMap.put("ever_registered",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("service_popup_display_count",createSetting("0","-1","-1","",""));    								
				CommonGui.settingsMap.put("directcalls_popup_display_count",createSetting("0","-1","-1","",""));    								
				CommonGui.settingsMap.put("userpwd_popup_display_count",createSetting("0","-1","-1","",""));
				CommonGui.settingsMap.put("autoaccept_presreq",createSetting("0","-1","-1","",""));

				CommonGui.settingsMap.put("presenceaskchecked",createSetting("true","-1","-1","",""));
				
				CommonGui.settingsMap.put("recent_cache",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("quick_access_list",createSetting(Integer.toString(PhoneCore.quickAccessList),"-1","-1","",""));
				CommonGui.settingsMap.put("dialpad_last_state",createSetting("-1","-1","-1","",""));
				CommonGui.settingsMap.put("local_contact_list",createSetting(Integer.toString(PhoneCore.localContactList),"2","4",context.getResources().getString(R.string.local_contact_list__Auto)+","+context.getResources().getString(R.string.local_contact_list__No)+","+context.getResources().getString(R.string.local_contact_list__Yes),"-1,0,1"));
				
				CommonGui.settingsMap.put("custautoprov_exectimes",createSetting("0","-1","-1","",""));
				
				CommonGui.settingsMap.put("recalc_search_ct",createSetting("true","-1","-1","",""));
		
				CommonGui.settingsMap.put("normalizenumber",createSetting(Integer.toString(PhoneCore.normalizeNumber),"2","3",context.getResources().getString(R.string.normalizenumber__Auto)+","+context.getResources().getString(R.string.normalizenumber__No)+","+context.getResources().getString(R.string.normalizenumber__Yes)+","+context.getResources().getString(R.string.normalizenumber__Extra),"-1,0,1,2"));
				CommonGui.settingsMap.put("honordatasaver",createSetting(Integer.toString(PhoneService.getPhoneCore().honorDataSaver),"2","3",context.getResources().getString(R.string.honordatasaver__No)+","+context.getResources().getString(R.string.honordatasaver__Yes),"0,1" ));
				CommonGui.settingsMap.put("honorairplan",createSetting(Integer.toString(PhoneService.getPhoneCore().honorAirplane),"2","3",context.getResources().getString(R.string.honorairplan__No)+","+context.getResources().getString(R.string.honorairplan__Yes),"0,1" ));
				CommonGui.settingsMap.put("honordnd",createSetting(Integer.toString(PhoneService.getPhoneCore().honorDnd),"2","3",context.getResources().getString(R.string.honordnd__No)+","+context.getResources().getString(R.string.honordnd__Yes),"0,1" ));
				
				CommonGui.settingsMap.put("exclude_favorites",createSetting("1","2","3",context.getResources().getString(R.string.exclude_favorites__No)+","+context.getResources().getString(R.string.exclude_favorites__Yes),"0,1" ));
				
				CommonGui.settingsMap.put("firstlaunch_timestamp",createSetting("","-1","-1","",""));
				
				CommonGui.settingsMap.put("closecall_timeout",createSetting(Integer.toString(PhoneCore.closeCallTimeout),"1","4","",""));
				
				// customer-specific builds
				if (PhoneCore.customBuild && PhoneCore.brandId==80)
				{
					CommonGui.settingsMap.put("ipkom_authstate",createSetting("-1","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_phone",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_pin",createSetting("","-1","-1","",""));
					CommonGui.settingsMap.put("ipkom_lastcallhistory_get",createSetting("0","-1","-1","",""));
				}
				
				// Brand overrides go through setParameter and are applied only when a Settings
				// instance exists. They run after the plain defaults, so they replace the values
				// put above. Without an instance, the brand keeps the generic defaults from this
				// fill.
				if (PhoneCore.customBuild && PhoneCore.brandId==29 && instance!=null)
				{
					setParameter("aec_orig","-1");
					setParameter("codec","1,2,3,4,8");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==58 && instance!=null)
				{
					setParameter("dtmfmode","1");
					setParameter("aec_orig","0");
					setParameter("agc_orig","0");
					setParameter("silencesupress","0");						
					setParameter("volumein","60");
					setParameter("volumeout","60");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==60 && instance!=null)
				{
					setParameter("aec_orig","0");
					setParameter("denoise_orig","0");
					setParameter("agc_orig","0");
					setParameter("silencesupress","0");
					setParameter("hardwaremedia","1");
				}
				if (PhoneCore.customBuild && PhoneCore.brandId==72 && instance!=null)
				{
					setParameter("rejectonvoipbusy","0");
					setParameter("autoanswer_forward","0");
					setParameter("screenrotation","1");
					setParameter("savetocontacts","0");
					setParameter("keepcallhistory","0");
					setParameter("sendchatonenter","false");
					setParameter("use_fast_ice","0");
					setParameter("use_stun","0");
					setParameter("use_rport","1");
					setParameter("register","2");
					setParameter("enablepresence","0");
					setParameter("keepaliveival","0");
					setParameter("ringtimeout","90000");
					setParameter("calltimeout","10800000");
					setParameter("signalingport","");
					setParameter("capabilityrequest","false");
					setParameter("displayname","");
					setParameter("sendearlymedia","false");
					setParameter("rtpport","");
					setParameter("cfgvideo","2");
					setParameter("aec_orig","-1");
					setParameter("mediaencryption","0");
					setParameter("speakerphoneoutput","0");
					setParameter("rejectonvoipbusy","0");
				}
				
				// The display name is filled from the device default when it is empty or merely
				// repeats the SIP username. A default of 2 characters or fewer is ignored.
				// Example: displayname "" with a default name "Ann Lee" becomes "Ann Lee", while a
				// default of "A" leaves it empty.
				if (instance!=null)
				{
					String dispname=getParameter("displayname");
					if (dispname==null || dispname.length()<=0 || dispname.equals(getParameter("sipusername")))
					{
						if (CommonGui.getInstance().getDefaultDisplayName().length()>2) 
						{
							setParameter("displayname",CommonGui.getInstance().getDefaultDisplayName());
						}
					}
					// Called after the display name and brand overrides so the reset sees the
					// final values.
					resetSettingsMap();
				}
					
				dbg=100005;		        					
			}
			else dbg=100021;
		}
		dbg=100022;
		// This runs on every call, not only for new users. While logging is on, the stored
		// loglevel is raised to at least 5 and mirrored into CommonGui.logLevel2. Example: "3"
		// becomes "5", "7" stays "7", and an unparsable value falls back to 5. The default "log"
		// is "false", so a freshly filled map skips this block.
		if (instance!=null && getParameter("log").equals("true"))
		{
			dbg=100023;
			int loglev_int=CommonGui.parseIntOrDefault(getParameter("loglevel"),5);
			if (loglev_int<5) 
			{
				loglev_int=5;
			}
			setParameter("loglevel",Integer.toString(loglev_int));
			CommonGui.logLevel2=loglev_int;
			// Records when logging was last active, using the same clock as appinstalltime.
			setParameter("loglastusage",Long.toString(PhoneCore.currentTime()));
		}
		dbg=100024;
		// This is reached only if nothing above threw. Any exception leaves settingsInitialized
		// unchanged, and the catch below logs it.
		CommonGui.settingsInitialized=true;
	}
	catch (Throwable e) 
	{
		// dbg holds the last step marker reached, so the log shows roughly where initialization
		// stopped. Everything after the failing line, including the rest of the defaults, is
		// skipped.
		CommonGui.getInstance().logError(2,"settings InitializeSettings ("+Integer.toString(dbg)+")", e);
	}
	
}

}
