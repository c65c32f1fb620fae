package com.talsafen.sfly.proxy.appid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local port traced to its app: /proc/net/tcp or tcp6 (NetstatFetcher into PortUidMap), then the package of the uid. */
@RunWith(RobolectricTestRunner.class)
public class AppIdentifierTest {

	private final List<Closeable> open = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		for (Closeable c : open) {
			c.close();
		}
	}

	/** The local port of a loopback connection over IPv4 (listed in /proc/net/tcp) or IPv6 (tcp6). */
	private int localPort(StandardProtocolFamily family) throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open(family).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel client = SocketChannel.open(family);
		open.add(server);
		open.add(client);
		client.connect(server.getLocalAddress());
		return ((InetSocketAddress) client.getLocalAddress()).getPort();
	}

	@Test
	public void localPortIsTracedToItsPackage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// this process's sockets are listed under its uid, which the phone says is a shared-uid package
		int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
		shadowOf(app.getPackageManager()).setNameForUid(uid, "com.example.shared:" + uid);
		int tcp = localPort(StandardProtocolFamily.INET);
		int tcp6 = localPort(StandardProtocolFamily.INET6);
		ServerSocket gone = new ServerSocket(0);
		gone.close();

		assertEquals("com.example.shared", new AppIdentifier(app).getAppNameByPort(tcp));
		assertEquals("com.example.shared", new AppIdentifier(app).getAppNameByPort(tcp6));
		assertEquals("unknown", new AppIdentifier(app).getAppNameByPort(gone.getLocalPort()));
	}
}
