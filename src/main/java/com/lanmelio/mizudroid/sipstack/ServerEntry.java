/*
 * Holds the state of one server entry and persists three of its counters, tryCount, connectCount
 * and workingCount, through PhoneCore's getStat and setStat. saveAllStats writes them twice: once
 * under a key prefix built from serverName, and once under that prefix with the session tag
 * appended. loadStats reads one of those two sets back, passing each field's current value as the
 * fallback argument. A static counter gives each instance a sequential instanceId.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ServerEntry {

    static int instanceCount = 0;

    boolean enabled = false;
    int serverType = 0;
    int lastResult = -3;  
    String hostName = "";
    String serverName = "";
    byte[] keyData = null;  
    int lastSeq = -1;
    int lastAck = -1;
    int nextSeq = -1;
    int retryCount = -1;
    String realm = "";  
    String nonce = "";  

    int tryCount = 0;
    int statRetries = 0;
    int connectCount = 0;
    int workingCount = 0;   

    int lastPort = -1;
    int lastCode = -1;

    PhoneCore phone = null;

    int instanceId = 0;

    public ServerEntry(PhoneCore ph) {
        phone = ph;
        // Pre-increment makes the first instance's id 1.
        ++instanceCount;
        instanceId = instanceCount;
    }

    /**
     * With serverName "a" the keys read "encv2_srv_a_stat_trycount" and so on; persession inserts
     * the session tag and an underscore before "stat_".
     */
    private void StoreStat(String sname, boolean persession) 
    {
        if (persession)
            sname += phone.getSessionTag() + "_";

        phone.setStat(sname + "stat_trycount", tryCount);

        phone.setStat(sname + "stat_connect", connectCount);

        phone.setStat(sname + "stat_working", workingCount);
    }

    static boolean isFinalType(int st)
    {
        switch (st) {
            case 1: case 2: return true;
            default: return false;
        }
    }

    final String typeName(int st) {
        // Arguments of 0 or less, or 8 and above, are replaced by serverType. So SRV_UNKNOWN and
        // SRV_MAX come only from serverType, and SRV_INVALID only when serverType is below 0 or
        // above 8.
        if(st<=0 || st>=8)
            st=serverType;
        switch (st) {
            case 1: return "SRV_MAIN_FIN";
            case 2: return "SRV_BACKUP_FIN";
            case 0: return "SRV_UNKNOWN";
            case 3: return "SRV_MAIN";
            case 4: return "SRV_ALTIP";
            case 5: return "SRV_BACKUP";
            case 6: return "SRV_JPROXY_BUILTIN";
            case 7: return "SRV_JPROXY_DYNAMIC";
            case 8: return "SRV_MAX";
            default: return "SRV_INVALID";
        }
    }  

    final void saveAllStats() {
        StoreStat("encv2_srv_" + serverName + "_", false);
        StoreStat("encv2_srv_" + serverName + "_", true);
    }

    final void loadStats(boolean persession) 
    {
        // Builds the same prefix as StoreStat, so it finds the values saveAllStats wrote.
        String sname = "encv2_srv_" + serverName + "_";
        if (persession)
            sname += phone.getSessionTag() + "_";
        tryCount = phone.getStat(sname + "stat_trycount", tryCount);
        connectCount = phone.getStat(sname + "stat_connect", connectCount);
        workingCount = phone.getStat(sname + "stat_working", workingCount);
    }  

    final boolean isFinal()
    {
        return isFinalType(serverType);
    }

}
