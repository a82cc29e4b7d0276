/*
 * Stand-in for a device's android.net.LocalSocket. An abstract name maps to a Unix-domain socket
 * file in the temp directory, so client and helper can be separate processes as on a device.
 * getPeerCredentials gives the peer process's real uid (SO_PEERCRED), and setSoTimeout bounds each
 * read, which then throws SocketTimeoutException.
 */
package device;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import jdk.net.ExtendedSocketOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private Selector readable;
    private int timeoutMillis;

    public static UnixDomainSocketAddress addressOf(String abstractName) {
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "@" + abstractName));
    }

    static LocalSocket wrap(SocketChannel accepted) throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).open(accepted);
        return socket;
    }

    private void open(SocketChannel connected) throws IOException {
        channel = connected;
        channel.configureBlocking(false);
        readable = Selector.open();
        channel.register(readable, SelectionKey.OP_READ);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        UnixDomainSocketAddress unix = addressOf(address.getName());
        // An abstract name that nobody holds refuses, where a missing file would say so.
        if (!Files.exists(unix.getPath())) throw new ConnectException("Connection refused");
        open(SocketChannel.open(unix));
    }

    @Implementation
    protected void setSoTimeout(int millis) {
        timeoutMillis = millis;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                int count;
                while ((count = channel.read(buffer)) == 0) {
                    // Zero waits without end, as in a socket's SO_RCVTIMEO.
                    if (readable.select(timeoutMillis) == 0) throw new SocketTimeoutException("Read timed out");
                    readable.selectedKeys().clear();
                }
                return count;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                while (buffer.hasRemaining()) {
                    if (channel.write(buffer) == 0) Thread.yield();
                }
            }
        };
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        String user = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        return new Credentials(0, uidOf(user), 0);
    }

    // The JDK names the peer's user; a uid that has no name comes as its number.
    private static int uidOf(String user) throws IOException {
        if (user.matches("\\d+")) return Integer.parseInt(user);
        for (String line : Files.readAllLines(Path.of("/etc/passwd"))) {
            String[] fields = line.split(":");
            if (fields[0].equals(user)) return Integer.parseInt(fields[2]);
        }
        throw new IOException("no uid for user " + user);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel == null) return;
        readable.close();
        channel.close();
    }
}
