package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Debian's kamailio as the tests' SIP registrar and proxy: the config in test resources
 * (kamailio/kamailio.cfg, users 1001..1003 with password "secret" + user), on 127.0.0.1 at a free
 * port for UDP and TCP (and with startTls a second one for TLS, with a certificate for 127.0.0.1
 * made by openssl in its work folder), with its own work folder, pid file and control socket.
 */
public final class KamailioServer implements AutoCloseable {
    public final int port, tlsPort;
    public final File dir, certificate;
    private final Process process;

    private KamailioServer(int port, int tlsPort, File dir, Process process) {
        this.port = port;
        this.tlsPort = tlsPort;
        this.dir = dir;
        this.certificate = new File(dir, "cert.pem");
        this.process = process;
    }

    /** Starts kamailio and waits until its control socket answers. */
    public static KamailioServer start() throws Exception {
        return start(false);
    }

    /** Also listens for TLS on tlsPort, with a new certificate (cert.pem) for 127.0.0.1. */
    public static KamailioServer startTls() throws Exception {
        return start(true);
    }

    private static KamailioServer start(boolean tls) throws Exception {
        File dir = Files.createTempDirectory("kamailio").toFile();
        File cfg = new File(dir, "kamailio.cfg");
        try (InputStream in = KamailioServer.class.getResourceAsStream("/kamailio/kamailio.cfg")) {
            Files.copy(in, cfg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int port = freePort(), tlsPort = tls ? freePort() : 0;
        List<String> cmd = new ArrayList<String>(Arrays.asList(binary("kamailio"), "-f", cfg.getPath(), "-DD", "-E", "-w", dir.getPath(), "-Y", dir.getPath(),
            "-P", new File(dir, "kamailio.pid").getPath(), "-A", "SIP_PORT=" + port, "-A", "CTL_SOCKET=\"unix:" + dir + "/ctl\""));
        if (tls) {
            Process o = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem")
                .redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start();
            if (o.waitFor() != 0) throw new IllegalStateException("openssl failed, see " + dir + "/openssl.log");
            cmd.addAll(Arrays.asList("-A", "TLS_PORT=" + tlsPort, "-A", "TLS_CERT=\"" + dir + "/cert.pem\"", "-A", "TLS_KEY=\"" + dir + "/key.pem\""));
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
        KamailioServer k = new KamailioServer(port, tlsPort, dir, p);
        for (int n = 0; n < 100 && !k.rpc("core.version").startsWith("kamailio"); n++) {
            if (!p.isAlive()) throw new IllegalStateException("kamailio did not start, see " + dir + "/kamailio.log");
            Thread.sleep(100);
        }
        return k;
    }

    /** A port free for both UDP and TCP on 127.0.0.1. */
    private static int freePort() throws Exception {
        for (int n = 0; ; n++) {
            try (ServerSocket t = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); DatagramSocket u = new DatagramSocket(t.getLocalPort(), InetAddress.getLoopbackAddress())) {
                return t.getLocalPort();
            } catch (java.net.BindException e) {
                if (n > 20) throw e;
            }
        }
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
