package terminal;

import android.content.Context;

import com.weltavel.mpos.pax.d180.Configuration;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Test helper: starts terminal stand-ins and scripted terminals on free ports of this machine,
 * and points the link at one through the SDK's Configuration, as an app does.
 */
public final class TestLink {
    /**
     * Created on first use under the class lock and never closed, so what it holds (injected keys,
     * apps, log records) carries over between the tests that share it.
     */
    private static TerminalStandIn shared;

    private TestLink() {
    }

    /** The stand-in that the tests share, with stubs/terminal.properties. */
    public static synchronized TerminalStandIn shared() throws IOException {
        if (shared == null)
            shared = fresh();
        return shared;
    }

    /** A new stand-in that holds nothing yet; each override is key=value. */
    public static TerminalStandIn fresh(String... overrides) throws IOException {
        Properties settings = TerminalStandIn.loadSettings("stubs/terminal.properties");
        for (String override : overrides) {
            // Splits at the first '=' only, so "a=b=c" sets key a to "b=c"; an override with no
            // '=' throws ArrayIndexOutOfBoundsException at pair[1].
            String[] pair = override.split("=", 2);
            settings.setProperty(pair[0], pair[1]);
        }
        // Port 0 lets the OS choose a free port; getPort() reads back the one it bound.
        return new TerminalStandIn(0, settings);
    }

    public static void pointAt(Context context, int port, int timeout) {
        Configuration cfg = Configuration.getInstance(context);
        cfg.commType = "";
        cfg.serverAddr = "";
        cfg.serverPort = port;
        cfg.receiveTimeout = timeout;
        cfg.save();
    }

    public static void pointAtShared(Context context) throws IOException {
        pointAt(context, shared().getPort(), 2000);
    }

    /** A port of this machine on which nothing listens. */
    public static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The try block closes the socket on return, so nothing listens on the port it
            // reports.
            return socket.getLocalPort();
        }
    }

    /**
     * A terminal that answers every command with the given status and data; with a null status
     * it never answers, and with {@code badChecksum} its checksum is wrong.
     */
    public static int scripted(Integer status, byte[] data, boolean badChecksum) throws IOException {
        // This server is never closed; the daemon thread below serves one connection at a time,
        // accepting the next only after the current one ends.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // One frame per pass: the 0x02 start byte, a big-endian int length, then that
                    // many bytes plus the checksum byte, all read and ignored.
                    while (in.read() == 0x02) {
                        in.readFully(new byte[in.readInt() + 1]);
                        // A null status swallows every command without replying, so the client
                        // waits until its receive timeout.
                        if (status == null)
                            continue;
                        TerminalStandIn.Reply reply = new TerminalStandIn.Reply();
                        reply.status = status;
                        reply.data.put(data);
                        byte[] frame = reply.frame();
                        if (badChecksum)
                            frame[frame.length - 1] ^= (byte) 0xFF;
                        socket.getOutputStream().write(frame);
                    }
                } catch (IOException e) {
                    // An I/O error, including EOF in the middle of a frame, ends the thread, and
                    // this port accepts no more links. A link that closes or sends a byte other
                    // than 0x02 between frames goes back to accept.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
