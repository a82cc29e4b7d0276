/*
 * Stand-in for a device's android.net.LocalServerSocket: binds the abstract name as a Unix-domain
 * socket file in the temp directory (see ShadowLocalSocket) that every user may connect to. Binding
 * a name that a live helper holds fails; close frees the name, and so does the death of its holder.
 */
package device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.BindException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private FileChannel lock;
    private Path file;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        UnixDomainSocketAddress address = ShadowLocalSocket.addressOf(name);
        file = address.getPath();
        // The holder's lock on this file goes with its process, as an abstract name does.
        lock = FileChannel.open(Path.of(file + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock held;
        try {
            held = lock.tryLock();
        } catch (OverlappingFileLockException e) {
            held = null;
        }
        if (held == null) {
            lock.close();
            throw new BindException("Address already in use");
        }
        Files.deleteIfExists(file);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(address);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        return ShadowLocalSocket.wrap(channel.accept());
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return new FileDescriptor();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel.isOpen()) Files.deleteIfExists(file);
        channel.close();
        lock.close();
    }
}
