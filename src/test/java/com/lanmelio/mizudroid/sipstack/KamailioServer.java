package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

/**
 * Debian's kamailio as the tests' SIP registrar and proxy: the config in test resources
 * (kamailio/kamailio.cfg, users 1001..1003 with password "secret" + user), on 127.0.0.1 at a free
 * UDP port, with its own work folder, pid file and control socket.
 */
public final class KamailioServer implements AutoCloseable {
    public final int port;
    public final File dir;
    private final Process process;

    private KamailioServer(int port, File dir, Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
    }

    /** Starts kamailio and waits until its control socket answers. */
    public static KamailioServer start() throws Exception {
        File dir = Files.createTempDirectory("kamailio").toFile();
        File cfg = new File(dir, "kamailio.cfg");
        try (InputStream in = KamailioServer.class.getResourceAsStream("/kamailio/kamailio.cfg")) {
            Files.copy(in, cfg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int port;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder(binary("kamailio"), "-f", cfg.getPath(), "-DD", "-E", "-w", dir.getPath(), "-Y", dir.getPath(),
            "-P", new File(dir, "kamailio.pid").getPath(), "-A", "SIP_PORT=" + port, "-A", "CTL_SOCKET=\"unix:" + dir + "/ctl\"")
            .redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
        KamailioServer k = new KamailioServer(port, dir, p);
        for (int n = 0; n < 100 && !k.rpc("core.version").startsWith("kamailio"); n++) {
            if (!p.isAlive()) throw new IllegalStateException("kamailio did not start, see " + dir + "/kamailio.log");
            Thread.sleep(100);
        }
        return k;
    }

    /** The "host:port" address the settings name as server. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** The contacts kamailio holds for user ("" when none). */
    public String contacts(String user) throws Exception {
        String out = rpc("ul.lookup", "location", "s:" + user);
        return out.contains("AoR:") ? out : "";
    }

    /** Runs a kamcmd command on this server's control socket; its output. */
    public String rpc(String... cmd) throws Exception {
        String[] args = new String[cmd.length + 3];
        args[0] = binary("kamcmd");
        args[1] = "-s";
        args[2] = "unix:" + dir + "/ctl";
        System.arraycopy(cmd, 0, args, 3, cmd.length);
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        try (Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            String out = s.hasNext() ? s.next() : "";
            p.waitFor();
            return out;
        }
    }

    private static String binary(String name) {
        File sbin = new File("/usr/sbin", name);
        return sbin.exists() ? sbin.getPath() : name;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }
}
