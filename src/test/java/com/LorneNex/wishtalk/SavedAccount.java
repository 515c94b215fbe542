package com.LorneNex.wishtalk;

import org.robolectric.RuntimeEnvironment;

/** A user's account as the login form saves it; then the app process starts afresh, no service running. */
final class SavedAccount {

    static void save(String... namesAndValues) {
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        Settings.initializeSettings(RuntimeEnvironment.getApplication());
        for (int i = 0; i < namesAndValues.length; i += 2) CommonGui.saveParameter(namesAndValues[i], namesAndValues[i + 1]);
        CommonGui.addAccount(CommonGui.getParameter("sipusername"), CommonGui.getActiveAccSettingsFileName(),
                CommonGui.getActiveAccCallLogFileName(), CommonGui.getParameter("serveraddress_user"), "");
        CommonGui.saveAccounts();
        CommonGui.saveSettingsToFile(CommonGui.getActiveAccSettingsFileName());
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
        CommonGui.readAccounts();
        CommonGui.settingsInitialized = false;
        PhoneService.fcmActive = false;
        PhoneService.instance = null;
    }
}
