package com.lanmelio.mizudroid.sipstack;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' name server: answers DNS queries over UDP on 127.0.0.1 (a free port) from the records
 * it is given (dnsjava's message format); other names are NXDOMAIN. queries counts the questions.
 */
public final class DnsServer implements AutoCloseable {
    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    final List<Record> records = new ArrayList<Record>();
    public volatile int queries = 0;

    /** Records as "name TYPE data", e.g. "sip.test. A 127.0.0.1". */
    public DnsServer(String... zone) throws Exception {
        for (String r : zone) {
            String[] f = r.split(" ", 3);
            records.add(Record.fromString(Name.fromString(f[0]), Type.value(f[1]), DClass.IN, 60, f[2], Name.root));
        }
        Thread t = new Thread(this::serve, "dnsserver");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                queries++;
                Message a = new Message(q.getHeader().getID());
                a.getHeader().setFlag(Flags.QR);
                a.getHeader().setFlag(Flags.AA);
                a.addRecord(q.getQuestion(), Section.QUESTION);
                for (Record r : records) {
                    if (r.getName().equals(q.getQuestion().getName()) && r.getType() == q.getQuestion().getType()) a.addRecord(r, Section.ANSWER);
                }
                if (a.getSection(Section.ANSWER).isEmpty()) a.getHeader().setRcode(Rcode.NXDOMAIN);
                byte[] out = a.toWire();
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // a closed socket ends the loop, a bad query is skipped
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
