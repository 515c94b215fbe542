/*
 * Keeps process-wide static copies of stored settings so other code reads plain fields instead of
 * querying CommonGui each time. refreshSettings reloads them from CommonGui's parameter store and
 * also writes two PhoneCore statics; the field initializers apply until the first refresh. The
 * caller argument only labels the debug log entry. An exception ends the refresh in the catch,
 * leaving fields assigned before it updated and the rest at their old values.
 */
package com.LorneNex.wishtalk;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public final class SettingsCache {
   public static String header = "";
   public static boolean androidVoiceRecording = false;
   public static String balanceUri = "";
   public static String callAccessList = "";
   public static String callbackAccessNumber = "";
   public static String callbackUri = "";
   public static boolean showAddShortcut = true;
   public static String countryPrefix = "";
   public static String extraMenuUrl = "";
   public static String footer = "";
   public static String helpText = "";
   public static String helpUrl = "";
   public static String integrateIfWifiOnly = "";
   public static String isFirstStart = "";
   public static String accessNumber = "";
   public static String language = "";
   public static String messagePopup = "";
   /**
    * Initial value 3 is also the fallback passed to getIntParameter in refreshSettings.
    */
   public static int useVoip = 3;
   public static String nativeFilterAllow = "";
   public static String nativeFilterBlock = "";
   public static String p2pUri = "";
   public static String videoProfile = "";
   public static String password = "";
   public static String providerUri = "";
   public static String accountUri = "";
   public static String rechargeUri = "";
   /**
    * Read from the "register" key, the same setting ReConnectTaskRunnable restores.
    */
   public static int registerMode = 1;
   public static String runService = "";
   public static String displayNotification = "";
   public static String screenRotation = "";
   public static String serverAddressOrig = "";
   public static String serverAddressUser = "";
   public static String sipUsername = "";
   public static boolean sipUriCached = false;
   public static String smsUri = "";
   public static String ratingUri = "";
   public static String appName = "";
   public static String advertisement = "";
   public static String extraMenuText = "";
   public static String[] stringArray = null;
   public static String storeCallHistory = "";
   public static String upperServer = "";
   /**
    * Starts at -1, which is also its refresh fallback.
    */
   public static int textMessaging = -1;
   /**
    * Kept within 0..2 by refreshSettings.
    */
   public static int wifiOnly = 0;
   /**
    * RecentItemClickListener enables its pending-action toggle only while this is positive.
    */
   public static int editBeforeCall = 1;

   public static void refreshSettings(String caller) {
      try {
         CommonGui.getInstance().putToDebugLog("EVENT, settings cache refreshed, called from: " + caller, 4);
         // Flags become true only for the exact string "true"; any other value, including "TRUE",
         // gives false. A null from getParameter would throw here and end the refresh.
         if(CommonGui.getInstance().getParameter("androidvoicerecording").equals("true")) {
            androidVoiceRecording = true;
         } else {
            androidVoiceRecording = false;
         }

         // Plain string settings are copied as returned by getParameter with no checks.
         sipUsername = CommonGui.getInstance().getParameter("sipusername");
         password = CommonGui.getInstance().getParameter("password");
         serverAddressOrig = CommonGui.getInstance().getParameter("serveraddress_orig");
         serverAddressUser = CommonGui.getInstance().getParameter("serveraddress_user");
         appName = CommonGui.getInstance().getParameter("app_name");
         providerUri = CommonGui.getInstance().getParameter("provider_uri");
         accountUri = CommonGui.getInstance().getParameter("account_uri");
         rechargeUri = CommonGui.getInstance().getParameter("recharge_uri");
         p2pUri = CommonGui.getInstance().getParameter("p2p_uri");
         callbackUri = CommonGui.getInstance().getParameter("callback_uri");
         smsUri = CommonGui.getInstance().getParameter("sms_uri");
         balanceUri = CommonGui.getInstance().getParameter("balance_uri");
         ratingUri = CommonGui.getInstance().getParameter("rating_uri");
         PhoneCore.ftpAccount = CommonGui.getInstance().getParameter("ftpaccount");   // where chat and profile pictures go
         // Like ftpaccount, filestorageurl is stored straight into a PhoneCore static, not into
         // this class.
         PhoneCore.fileStorageUrl = CommonGui.getInstance().getParameter("filestorageurl");
         callAccessList = CommonGui.getInstance().getParameter("call_access_list");
         useVoip = CommonGui.getInstance().getIntParameter("usevoip", 3);
         callbackAccessNumber = CommonGui.getInstance().getParameter("callback_accessnumber");
         accessNumber = CommonGui.getInstance().getParameter("accessnumber");
         nativeFilterAllow = CommonGui.getInstance().getParameter("nativefilterallow");
         nativeFilterBlock = CommonGui.getInstance().getParameter("nativefilterblock");
         screenRotation = CommonGui.getInstance().getParameter("screenrotation");
         integrateIfWifiOnly = CommonGui.getInstance().getParameter("integrateifwifionly");
         displayNotification = CommonGui.getInstance().getParameter("displaynotification");
         runService = CommonGui.getInstance().getParameter("runservice");
         videoProfile = CommonGui.getInstance().getParameter("video_profile");
         storeCallHistory = CommonGui.getInstance().getParameter("storecallhistory");
         countryPrefix = CommonGui.getInstance().getParameter("countryprefix");
         // Automatic prefix runs only when PhoneCore.autoCountryPrefix is set and the stored
         // prefix is null or empty; countryPrefix is not re-read after the call.
         if(PhoneCore.autoCountryPrefix && (countryPrefix == null || countryPrefix.length() <= 0)) {
            CommonGui.autoSetCountryPrefix();
         }

         upperServer = CommonGui.getInstance().getParameter("upperserver");
         messagePopup = CommonGui.getInstance().getParameter("messagepopup");
         header = CommonGui.getInstance().getParameter("header");
         footer = CommonGui.getInstance().getParameter("footer");
         advertisement = CommonGui.getInstance().getParameter("advertisement");
         extraMenuUrl = CommonGui.getInstance().getParameter("extramenuurl");
         extraMenuText = CommonGui.getInstance().getParameter("extramenutxt");
         isFirstStart = CommonGui.getInstance().getParameter("isfirststart");
         helpUrl = CommonGui.getInstance().getParameter("helpurl");
         // helpText comes from the bundled raw resource help_utf8, not the parameter store, and is
         // re-read on every refresh.
         helpText = CommonGui.getInstance().readRawTextFile(R.raw.help_utf8);
         language = CommonGui.getInstance().getParameter("language");
         editBeforeCall = CommonGui.getInstance().getIntParameter("editbeforecall", 1);
         // Same exact-"true" rule as androidVoiceRecording.
         if(CommonGui.getInstance().getParameter("sipuri_cache_called").equals("true")) {
            sipUriCached = true;
         } else {
            sipUriCached = false;
         }

         // only a single digit 0..2 is accepted, anything out of range falls back to 0
         String wifiOnlyValue = CommonGui.getInstance().getParameter("wifionly");
         // Only a one-character value is considered; anything longer, empty or null, e.g. "10",
         // leaves wifiOnly at its previous value rather than resetting it.
         if(wifiOnlyValue != null && wifiOnlyValue.length() == 1 && CommonGui.isInteger(wifiOnlyValue)) {
            wifiOnly = CommonGui.parseIntOrDefault(wifiOnlyValue, 0);
            if(wifiOnly < 0 || wifiOnly > 2) {
               wifiOnly = 0;
            }
         }

         if(CommonGui.getInstance().getParameter("showaddshortcut").equals("true")) {
            showAddShortcut = true;
         } else {
            showAddShortcut = false;
         }

         // registerMode and textMessaging are read last, so a failure earlier in the method leaves
         // both at their prior values.
         registerMode = CommonGui.getInstance().getIntParameter("register", 1);
         textMessaging = CommonGui.getInstance().getIntParameter("textmessaging", -1);
      } catch (Throwable e) {
         CommonGui.getInstance().logError(2, "SettCache RefreshSettCache", e);
      }
   }
}
