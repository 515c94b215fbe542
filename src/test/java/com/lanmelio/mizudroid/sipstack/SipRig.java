package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertTrue;

import com.LorneNex.wishtalk.CommonGui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the engine tests share: 1001's saved login and the engine's notification lines. */
final class SipRig {
    /** The engine lines await took since login. */
    static final List<String> lines = new ArrayList<String>();

    private SipRig() {}

    /** Saves 1001's login (secret1001) at server with registration on, and drops the engine's lines so far. */
    static void login(String server) {
        synchronized (CommonGui.debugLines) {
            CommonGui.debugLines.clear();
        }
        lines.clear();
        CommonGui.saveParameter("serveraddress", server);
        CommonGui.saveParameter("username", "1001");
        CommonGui.saveParameter("sipusername", "");
        CommonGui.saveParameter("password", "secret1001");
        CommonGui.saveParameter("proxyaddress", "");
        CommonGui.saveParameter("register", "true");
        PhoneCore.proxyAddress = "";   // an empty setting keeps the loaded value (EngineTest sets one)
    }

    /** Waits up to ms for a notification line starting with prefix; the line, or "" at timeout. */
    static String await(String prefix, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (CommonGui.debugLines) {
                lines.addAll(CommonGui.debugLines);
                CommonGui.debugLines.clear();
            }
            for (String l : lines) if (l.startsWith(prefix)) return l;
        }
        return "";
    }

    /** Waits up to 10 s for c to hold. */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int n = 0; n < 500 && !c.call(); n++) Thread.sleep(20);
        assertTrue(c.call());
    }
}
