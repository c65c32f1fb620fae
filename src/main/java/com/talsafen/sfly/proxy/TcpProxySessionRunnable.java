/*
 * Relays one TCP connection that the VPN redirected to a local socket, between that local channel
 * and the real remote destination. The constructor recovers the original destination from
 * TcpSocketCache, keyed by the client port. run() lets ProxyHooks choose the actual target and
 * pre-read initial data into the shared buffer, then opens a protected remote socket. It forwards
 * any pre-read bytes and hands both channels to a selector loop that copies data each way via
 * readAndForward and writeData. That loop runs until a side closes, an error occurs or the session
 * stays idle for 15 minutes; both channels are closed afterwards. One buffer is shared by every
 * step, so all of it runs on the single thread executing run().
 */
package com.talsafen.sfly.proxy;

import android.util.Log;

import com.talsafen.sfly.proxy.hooks.ProxyHooksProvider;
import com.talsafen.sfly.utils.AppSettings;
import com.talsafen.sfly.utils.ExceptionLogger;
import com.talsafen.sfly.vpn.ErrorStorage;
import com.talsafen.sfly.vpn.LocalVpnService;
import com.talsafen.sfly.vpn.TcpSocketCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TcpProxySessionRunnable implements Runnable
{
    /**
     * OUTGOING means local app to remote host and INCOMING means remote host to local app. The
     * value picks the bulk hook and the dump label in writeData.
     */
    public enum Direction {
        OUTGOING,
        INCOMING
    };

    /**
     * Thrown inside pumpSockets once the idle-select counter reaches its limit. It is caught there
     * and ends the session.
     */
    public class IdleSessionTimeoutException extends IOException
    {
        public IdleSessionTimeoutException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by writeData after more than 100 writes that moved zero bytes.
     */
    private class StuckWriteException extends IOException
    {
        public StuckWriteException(String detailMessage) {
            super(detailMessage);
        }
    }

    private SocketChannel localChannel;
    /**
     * Single 8092-byte buffer reused for the hook's initial data and for every read in both
     * directions. It is set to null at the end of a normal run(), so an instance is single-use.
     */
    private ByteBuffer buffer;

    private ProxyHooks proxyHooks;

    private int clientPort;
    private int localPort;
    private int remotePort;
    private InetAddress localAddress;
    private InetAddress remoteAddress;

    private String originalTarget;   // target supplied by the TUN device
    private String remoteTarget;     // target connected to by the proxy
    private String localEndpoint;    // ip:port tuple for the local endpoint
    private String incomingLabel;    // dump label for INCOMING data
    private String outgoingLabel;    // dump label for OUTGOING data

    private String appName;
    private String publicId;
    private String logPrefix;

    /**
     * Fails with an exception when TcpSocketCache holds no entry for the channel's peer port.
     * Without that entry there is no original destination to connect to.
     */
    public TcpProxySessionRunnable(AppSettings appSettings, SocketChannel tunChannel, String appName)
            throws Exception
    {
        this.localChannel = tunChannel;
        this.appName = appName;
        this.publicId = appSettings.getInstance().getMyPublicId();

        // These are the peer address and port of the accepted tunnel channel. The port is the key
        // into TcpSocketCache.
        this.localAddress = tunChannel.socket().getInetAddress();
        this.clientPort = tunChannel.socket().getPort();
        this.localPort = clientPort;
        logWarning("Protect localPort : = "+this.localPort );
        TcpSocketCache cache;
        cache = new TcpSocketCache(clientPort);
        if (!cache.isUsed()) {
            throw new Exception("Started a TcpSession of an unknown local Socket (no CacheEntry found!)");
        }
        remoteAddress = cache.getRemoteIP();
        remotePort = cache.getRemotePort();
        buffer = ByteBuffer.allocate(8092);

        // Both targets start as the cached destination. remoteTarget is relabelled in run() only
        // if the hooks return a different address object.
        originalTarget = String.format("%s:%d", remoteAddress.getHostAddress(), remotePort);
        remoteTarget = originalTarget;
        localEndpoint = String.format("%s:%d", localAddress.getHostAddress(), localPort);
        logPrefix = String.format("[TCP SESSION " + clientPort + "]: ");
        incomingLabel = "";
        outgoingLabel = "";

        if(AppSettings.getInstance().shouldDumpNetworkLogs()){
        }

        proxyHooks = ProxyHooksProvider.getInstance(publicId, appName, logPrefix);
    }

    /**
     * Returns a connected, still blocking channel, or null on any failure, after closing whatever
     * it opened. The caller is responsible for closing the local channel when null comes back.
     */
    private SocketChannel connectRemote(InetSocketAddress address)
    {
        SocketChannel remoteChannel = null;
        try {
            remoteChannel = SocketChannel.open();

            // Protect this socket so that the remote connection isn't looped back into the VPN interface
            if (!LocalVpnService.protectSocket(remoteChannel.socket()) &&
                    !address.getAddress().equals(InetAddress.getLocalHost())) {
                remoteChannel.close();
                logWarning("Protect failed for remote " + remoteTarget);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);
                remoteChannel = null;
                return remoteChannel;
            }

            remoteChannel.socket().setKeepAlive(true);
            remoteChannel.socket().setReuseAddress(true);
            logDebug(String.format("Connecting to %s:%s", address.getHostName(), address.getPort()));
            // The channel is in blocking mode here, so this call returns only once connected or
            // failed.
            remoteChannel.connect(address);     // does not currently happen within a separate thread,
            // so might wait indefinitely
        } catch (IOException e) {
            logWarning(e.getMessage());
            closeChannel(remoteChannel);
            remoteChannel = null;
            return remoteChannel;
        }
        try {
            // For a blocking channel that connect() already completed this normally returns true.
            // A false result is turned into a ConnectException so it shares the counter and
            // cleanup path below.
            if (!remoteChannel.finishConnect()) {
                throw new ConnectException(String.format("Failed establishing connection to %s", remoteTarget));
            }
        } catch (ConnectException ce) {
            logError(ce);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);
            closeChannel(remoteChannel);
            remoteChannel = null;
        } catch (IOException ex) {
            logWarning(String.format("Failed establishing connection to %s (app='%s')", remoteTarget, this.appName));
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);

            String msg = ex.getMessage();
            // The file-descriptor count is gathered only when a message exists and does not
            // mention EMFILE.
            if (msg != null && !msg.contains("EMFILE")) {
                logExceptionWithFdCount(ex);    // skipped on EMFILE (too many open files)
            }

            try {
                remoteChannel.close();
            }
            catch (IOException cx) {
                logWarning(cx.getMessage());
            }
            remoteChannel = null;
        }
        return remoteChannel;
    }

    private String describeSession()
    {
        return String.format("app='%s', target='%s'", this.appName, this.remoteTarget);
    }

    /**
     * Attempts to write the supplied buffer to the specified socket.  Will retry until all data
     * is written, or an error is encountered.
     * @param direction OUTGOING for data going out from a local app (through the device) outward
     *                  to a remote host; or INCOMING for data going from a remote host in
     *                  response to a previous OUTGOING write. (local app <== device <== remote host)
     * @param dstTarget remote target for logging only
     * @param dstSocket destination socket in which to attempt the write
     * @param buffer data buffer for the write.
     * @return True if the buffer was successfully written; otherwise, false.
     */
    private boolean writeData(Direction direction, String dstTarget, SocketChannel dstSocket,
                              ByteBuffer buffer)
    {
        // Bulk hooks may return a different buffer, which is then the one written and checked for
        // remaining bytes. The caller's buffer position is advanced only when the hook returns the
        // same object.
        boolean success = true;
        ByteBuffer outputBuffer = buffer;
        if(proxyHooks.shouldCallBulkHooks()){
            if(direction == Direction.OUTGOING){
                outputBuffer = proxyHooks.onOutgoingBulk(outputBuffer);
            } else if(direction == Direction.INCOMING){
                outputBuffer = proxyHooks.onIncomingBulk(outputBuffer);
            }
        }

        try {
            String targetLabel = direction == Direction.INCOMING ? incomingLabel : outgoingLabel;
            dumpData(outputBuffer, targetLabel);
            int totalSize = outputBuffer.remaining();
            int empties = 0;
            // Loops until the buffer is drained. Positive writes continue immediately; zero-byte
            // writes are counted across the whole call and never reset. Every third empty write
            // sleeps 500 ms, and the 101st empty write throws. That is at most 33 sleeps, about
            // 16.5 seconds of waiting, before StuckWriteException.
            while (outputBuffer.hasRemaining()) {
                int written = dstSocket.write(outputBuffer);
                logDebug(String.format("[%s] <== WROTE bytes=%d (total=%d)", dstTarget, written, totalSize));
                if (written > 0) {
                    continue;
                }
                empties++;
                if ((empties % 3) == 0) {
                    try {
                        this.logWarning(String.format("Sleeping after %d empty writes (app='%s')", empties, appName));
                        Thread.sleep(500);
                    } catch (InterruptedException iex) {
                    }
                }
                if (empties > 100) {
                    throw new StuckWriteException(String.format("dstSocket [%s] is stuck on empty writes!", dstTarget));
                }
            }
        } catch (ClosedChannelException ex) {
            logDebug(String.format("handleNewData: [%s] CLOSED", dstTarget));
            logError(ex);
            if (outputBuffer.hasRemaining()) {
                logWarning(String.format("Didn't write all the data to the socket (%s). Remaining=%d  [app='%s']", dstTarget, outputBuffer.remaining(), appName) );
            }
            success = false;
        } catch (StuckWriteException ex) {
            logError(ex);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TOO_MANY_EMPTY_WRITES);
            success = false;
        } catch (SocketException ex) {
            logWarning(String.format("SocketException occurred during write (may be normal behavior): %s [dst=%s, app='%s']",
                    ex.getMessage(), dstTarget, appName));
            Log.e(TcpProxySessionRunnable.class.getSimpleName(),ex.getMessage());
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
            success = false;
        } catch (Exception ex) {
            logWarning(String.format("Exception occurred during write: %s [dst=%s, app='%s']", ex.getMessage(), dstTarget, appName));
            logError(ex);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
            success = false;
        }
        return success;
    }

    /**
     * Counts the lines of "ls /proc/<pid>/fd", one per open descriptor, and attaches that count to
     * the exception report. If the listing itself fails, only that secondary error is logged.
     */
    private void logExceptionWithFdCount(IOException ex)
    {
        int fdCount = 0;
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(String.format("ls /proc/%d/fd", android.os.Process.myPid()));
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (stdInput.readLine() != null) {
                fdCount++;
            }
            ExceptionLogger.logException(ex, String.format("app='%s', target='%s', files=%d", appName, remoteTarget, fdCount));
        } catch (IOException iex) {
            logError(iex);
        }
    }

    private void dumpData(ByteBuffer buffer, String label) {
        if (AppSettings.getInstance().shouldDumpNetworkLogs()) {
        }
    }

    private void logDebug(String text)
    {
        Log.d(TcpProxySessionRunnable.class.getSimpleName(), logPrefix + text);
    }

    private void logError(Exception ex)
    {
        ExceptionLogger.logException(ex, describeSession());
    }

    private void logWarning(String text)
    {
        Log.w(TcpProxySessionRunnable.class.getSimpleName(), logPrefix + text);
    }

    /**
     * Runs on the calling thread until the session ends, and closes only the selector. The
     * channels must already be non-blocking for register() to succeed, and closing them is left to
     * run().
     */
    private void pumpSockets(SocketChannel localChannel, SocketChannel remoteChannel)
    {
        Selector selector = null;
        SelectionKey localKey = null;
        SelectionKey remoteKey = null;
        try {
            selector = Selector.open();
            localKey = localChannel.register(selector, SelectionKey.OP_READ, null);
            remoteKey = remoteChannel.register(selector, SelectionKey.OP_READ, null);
        } catch (IOException ex) {
            logWarning("Couldn't Selector!");
            logError(ex);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED);
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException cx) {
                }
            }
            return;
        }

        boolean pumpSockets = true;

        // tick counts consecutive select timeouts without ready keys. With a 10000 ms timeout the
        // limit is 15*60*1000/10000 = 90 timeouts, so the session is dropped after about 15
        // minutes without traffic.
        int tick = 0;
        while (pumpSockets) {
            int tout = 10000;
            try {
                if (selector.select(tout) == 0) {
                    tick++;
                    // An idle select also checks whether either channel was closed elsewhere. This
                    // ends the loop through the ClosedChannelException handler.
                    if (!localChannel.isOpen() || !remoteChannel.isOpen()) {
                        throw new ClosedChannelException();
                    }
                    logDebug(String.format("Select timed out %d times", tick));
                    // give up after 15 minutes without activity
                    if (tick >= ((15 * 60 * 1000) / tout)) {
                        throw new IdleSessionTimeoutException(
                                String.format("Connection between %s and %s has timed-out!", localEndpoint, remoteTarget));
                    }
                    // else: continue
                } else {

                    Iterator<SelectionKey> sel = selector.selectedKeys().iterator();
                    if(sel.hasNext()) {
                        tick = 0;
                    } else {
                        tick++;
                    }

                    // Each ready key sets pumpSockets from the result of its forward, so in a
                    // batch with both keys the later key's result is the one the loop condition
                    // sees.
                    while (sel.hasNext()) {

                        SelectionKey key = sel.next();
                        try {
                            if (key == localKey && key.isReadable()) {
                                pumpSockets = readAndForward(Direction.OUTGOING, localChannel, localEndpoint, remoteChannel, remoteTarget);
                            } else if (key == remoteKey && key.isReadable()) {
                                pumpSockets = readAndForward(Direction.INCOMING, remoteChannel, remoteTarget, localChannel, localEndpoint);
                            } else {
                                logWarning(String.format("Unhandled key: isLocal=%s, isRemote=%s, isValid=%s, isReadable=%s",
                                        key == localKey, key == remoteKey, key.isValid(), key.isReadable()));
                            }

                        } catch (Exception ex) {
                            logWarning(String.format("Exception caught from connection pump! (app='%s', remote='%s')", appName, remoteTarget));
                            logError(ex);
                            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
                            pumpSockets = false;
                        }
                        // The key must be removed from the selected set. Otherwise the selector
                        // keeps reporting it and it would be handled again without new data.
                        sel.remove();
                    }
                }
            } catch (TcpProxySessionRunnable.IdleSessionTimeoutException ex) {
                logWarning(String.format("Sockets aren't responding for too long, closing sessions (app='%s', remote='%s')", appName, remoteTarget));
                Log.e(TcpProxySessionRunnable.class.getSimpleName(),ex.getMessage());
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_IDLE_TIMEOUT);
                break;
            } catch (ClosedChannelException ex) {
                logError(ex);
                break;
            } catch (IOException ex) {
                logError(ex);
                break;
            }
        }

        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Fills the shared buffer from src until a read returns 0 or -1 or the buffer is full, then
     * sends the bytes to dst. It returns false when the peer reached EOF or a read or write
     * failed. When data and EOF arrive in the same call, the data is written first and EOF is seen
     * on the next select, where read returns -1 with nothing buffered.
     */
    private boolean readAndForward(Direction direction, SocketChannel srcSocket, String srcLabel,
                                   SocketChannel dstSocket, String dstLabel)
    {
        boolean ret = true;
        buffer.clear();
        try {
            int bytesRead = 0;
            do {
                bytesRead = srcSocket.read(buffer);
                logDebug("Read bytes:"+bytesRead);
            } while (bytesRead > 0 && buffer.hasRemaining());
            // flip() turns the filled region into the readable range that writeData consumes.
            buffer.flip();

            if (buffer.remaining() > 0) {
                logDebug("[" + srcLabel + "] ==> READ bytes=" + buffer.remaining());
                ret = writeData(direction, dstLabel, dstSocket, buffer);
            } else if (bytesRead < 0 || !srcSocket.isOpen()) {
                logDebug("pumpBulk: [" + srcLabel + "] CLOSED");
                ret = false;
            } else {
                // nothing read although the source is still open
                logWarning("This shouldn't happen!");
            }
            // Cleared after forwarding, so the next read in either direction starts with an empty
            // buffer.
            buffer.clear();
        } catch (SocketException ex) {
            logWarning("SocketException occurred during pump read (may be normal behavior): " + ex.getMessage() +
                    " [remote=" + srcLabel + ", app='" + appName + "']");
            logError(ex);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
            ret = false;
        } catch (Exception ex) {
            logWarning("Exception occurred during pump read: " + ex.getMessage() + " [remote=" + srcLabel + ", app='" + appName + "']");
            logError(ex);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
            ret = false;
        }
        return ret;
    }

    private void closeChannel(SocketChannel channel)
    {
        // Null-safe, so callers may pass the null that connectRemote returns.
        if (channel != null && channel.socket() != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                logWarning("Failed closing socket '" + channel.socket().getInetAddress() + "'!");
                logError(ex);
            }
        }
    }

    @Override
    public void run()
    {
        logDebug("TcpProxySessionRunnable run() running...");

        buffer.clear();
        boolean pumpContinue = true;
        InetSocketAddress dst = new InetSocketAddress(remoteAddress, remotePort);
        // The hook picks the address actually connected to and may also put initial client bytes
        // into the buffer. Those bytes are forwarded after the flip below.
        InetSocketAddress proxy = proxyHooks.onNewConnection(appName, dst, localChannel, buffer);
        // A null result, or one with an unresolved address, falls back to the original
        // destination.
        if (proxy == null || proxy.getAddress() == null) {
            // error condition coming from the hooks
            Log.w(TcpProxySessionRunnable.class.getSimpleName(), "Returned proxy socket is NULL. Will fail-safe to the original target");
            proxy = dst;
        }
        buffer.flip();
        // This is a reference comparison: only a different object returned by the hook, or the
        // fallback, relabels remoteTarget.
        if (proxy != dst) {
            remoteTarget = String.format("%s:%d", proxy.getAddress().getHostAddress(), proxy.getPort());
            logDebug("'" + appName + "' NEW: " + "LOCAL " + localEndpoint + " ==> " + "REMOTE " + remoteTarget + " (ORIG " + originalTarget  + ")");
        }

        SocketChannel remoteChannel = connectRemote(proxy);
        // On connect failure the local channel is closed here.
        if (remoteChannel == null) {
            logWarning("Failed connecting to remote " + remoteTarget + " (target " + originalTarget + ", app '" + appName + "')");
            closeChannel(localChannel);
        } else {
            logDebug("'" + appName + "' NEW: " + "LOCAL " + localEndpoint + " ==> " + "TARGET " + remoteTarget);
            logDebug("Remote connection established");
            try {
                // Both channels switch to non-blocking only after the blocking connect, because
                // the selector in pumpSockets requires it.
                localChannel.configureBlocking(false);
                remoteChannel.configureBlocking(false);

                // Sends bytes captured by the hook before any selector reads, so they reach the
                // remote side ahead of later client data. If that write fails or either side is
                // already closed, the pump is skipped.
                if (buffer.hasRemaining()) {
                    pumpContinue = writeData(Direction.OUTGOING, remoteTarget, remoteChannel, buffer);
                    buffer.clear();
                    if (!localChannel.isOpen()) {
                        logDebug("run: local [" + localEndpoint + "] CLOSED");
                        pumpContinue = false;
                    }
                    if (!remoteChannel.isOpen()) {
                        logDebug(String.format("run: remote [%s] CLOSED", remoteTarget));
                        pumpContinue = false;
                    }
                }

                if (pumpContinue) {
                    pumpSockets(localChannel, remoteChannel);
                }
                logDebug("Closing Session..");

                closeChannel(localChannel);
                closeChannel(remoteChannel);
                // Releasing the buffer and hooks makes this instance unusable for a second run().
                buffer = null;
                proxyHooks = null;
                logDebug("TcpProxySessionRunnable run() Done!");
            } catch (java.nio.channels.ClosedChannelException el){
                logWarning("Channel close when configured to non-blocking.");
                closeChannel(localChannel);
                closeChannel(remoteChannel);
            } catch (IOException e) {
                logWarning("get exception"+e.getMessage());
                closeChannel(localChannel);
                closeChannel(remoteChannel);
            }
        }
    }
}
