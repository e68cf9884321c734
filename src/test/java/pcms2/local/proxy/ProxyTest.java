/*
 * Starts pcms2.local.proxy.Proxy in a separate JVM that listens on a free port and forwards to a
 * local server, then checks that traffic passes both ways. The local server reads five bytes and
 * sends them back upper-cased, so "hello" sent to the proxy must return as "HELLO". The test reads
 * the child process's output until the "Listening on port" line, so that the client connects only
 * once the proxy is ready. The finally block kills the process and closes the target socket.
 */
package pcms2.local.proxy;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxyTest {
    @Test
    public void relaysAConnectionBothWays() throws Exception {
        ServerSocket target = new ServerSocket(0);
        Thread echo = new Thread(() -> {
            try (Socket s = target.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[5];
                int n = 0;
                // Loops because a single read may return fewer bytes than requested.
                while (n < buffer.length)
                    n += in.read(buffer, n, buffer.length - n);
                out.write(new String(buffer).toUpperCase().getBytes());
                out.flush();
            } catch (Exception e) {
                // the test fails on the client side
            }
        });
        echo.setDaemon(true);
        echo.start();
        int listen;
        // Port 0 makes the system pick a free port. The socket is closed at once so the proxy can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            listen = s.getLocalPort();
        }

        Process proxy = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "pcms2.local.proxy.Proxy",
            Integer.toString(listen), "127.0.0.1", Integer.toString(target.getLocalPort()), "4")
            .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
            // The loop body is empty: it only consumes lines until the proxy reports it is
            // listening, or the output ends.
            for (String line; (line = out.readLine()) != null && !line.startsWith("Listening on port"); )
                ;
            try (Socket s = new Socket("127.0.0.1", listen)) {
                // With a read timeout, a stalled proxy fails the test after 5 seconds instead of
                // hanging it.
                s.setSoTimeout(5000);
                s.getOutputStream().write("hello".getBytes());
                byte[] reply = new byte[5];
                int n = 0;
                while (n < reply.length)
                    n += s.getInputStream().read(reply, n, reply.length - n);
                assertEquals("HELLO", new String(reply));
            }
        } finally {
            proxy.destroy();
            target.close();
        }
    }
}
