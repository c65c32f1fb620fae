package com.talsafen.sfly.proxy;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Hooks a relayed TCP session calls: where to connect a new session, and (when
 * shouldCallBulkHooks is true) rewriting of the data passing each way.
 */
public interface ProxyHooks {
	boolean shouldCallBulkHooks();

	ByteBuffer onIncomingBulk(ByteBuffer data);

	ByteBuffer onOutgoingBulk(ByteBuffer data);

	InetSocketAddress onNewConnection(String appName, InetSocketAddress remoteAddress, SocketChannel localChannel, ByteBuffer firstPayload);
}
