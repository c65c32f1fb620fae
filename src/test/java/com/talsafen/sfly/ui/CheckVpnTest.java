package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.utils.ServerApi;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

/** The connection check: its four stages against targets on this machine, the result and the report. */
@RunWith(RobolectricTestRunner.class)
public class CheckVpnTest {

	/**
	 * Everything opened for one test. It is closed in tearDown, so ports 5379 and 443 are free
	 * again when the next test binds them; a second bind to a port still in use would throw.
	 */
	private final List<Closeable> open = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		for (Closeable c : open) {
			c.close();
		}
	}

	private interface Serve {
		void serve(Socket s) throws Exception;
	}

	/**
	 * Binds host:port with a backlog of 50 and serves one connection at a time on a daemon thread.
	 * The try-with-resources closes each socket after serve returns. Any exception is swallowed,
	 * including accept failing once tearDown has closed the server, and the loop then ends because
	 * isClosed is true.
	 */
	private void listen(String host, int port, Serve serve) throws Exception {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
		open.add(server);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					serve.serve(s);
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The targets check_vpn.json names: a DNS server over TCP on 127.0.0.1:5379 that resolves every
	 * name to 127.0.0.77, and the HTTPS port of that address.
	 */
	private void startTargets() throws Exception {
		listen("127.0.0.1", 5379, s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// DNS over TCP frames each message with a two-byte length, so the length is read first
			// and then exactly that many bytes.
			byte[] query = new byte[in.readUnsignedShort()];
			in.readFully(query);
			Message q = new Message(query);
			// The reply reuses the query's ID and sets QR so it reads as a response. It echoes the
			// question and answers with one A record for the asked name, with a TTL of 60.
			Message reply = new Message(q.getHeader().getID());
			reply.getHeader().setFlag(Flags.QR);
			reply.addRecord(q.getQuestion(), Section.QUESTION);
			reply.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.77")), Section.ANSWER);
			byte[] out = reply.toWire();
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			// The reply gets the same two-byte length prefix before the message bytes.
			o.writeShort(out.length);
			o.write(out);
		});
		listen("127.0.0.77", 443, s -> { });
	}

	private static String text(CheckVPNActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void fourStagesPassAndTheReportIsSent() throws Exception {
		TestServer.start();
		startTargets();
		CheckVPNActivity a = Robolectric.buildActivity(CheckVPNActivity.class).setup().get();
		a.findViewById(R.id.check_vpn_button).performClick();
		// Both conditions must hold at once: the result row is shown and exactly one report has
		// reached the backend.
		assertTrue(TestServer.await(() -> a.findViewById(R.id.check_vpn_lin_3).getVisibility() == View.VISIBLE
				&& Backend.reports().size() == 1));
		for (int id : new int[] {R.id.check_text1, R.id.check_text2, R.id.check_text3, R.id.check_text4}) {
			assertEquals(a.getString(R.string.complish), text(a, id));
		}
		JSONObject report = JSON.parseObject(Backend.reports().get(0));
		assertEquals(a.deviceId, report.getString("id"));
		// With all stages passing, the report's error is the empty string rather than absent.
		assertEquals("", report.getString("error"));
		assertTrue(report.getJSONArray("dns").getJSONObject(0).getBooleanValue("check"));
		JSONObject route = report.getJSONObject("route").getJSONObject("domains");
		assertEquals(2, route.size());
		assertTrue(route.getJSONObject("www.example.org").getBooleanValue("connect"));
		JSONObject tcp = report.getJSONArray("tcp").getJSONObject(0);
		// reIp equals the address the local DNS responder hands out, so the TCP stage used the
		// name resolved through port 5379.
		assertEquals("127.0.0.77", tcp.getString("reIp"));
		assertTrue(tcp.getBooleanValue("connect"));

		// the user adds a mail address and sends the report
		((EditText) a.findViewById(R.id.user_mail)).setText("me@example.com");
		a.findViewById(R.id.check_vpn_button_4).performClick();
		// The toast text is the signal that sending finished; only then does the backend hold the
		// second report, at index 1.
		assertTrue(TestServer.await(() -> a.getString(R.string.FeedbackSuccess).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("me@example.com", JSON.parseObject(Backend.reports().get(1)).getString("mail"));
	}

	@Test
	public void serverErrorFailsTheConfigStageAndIsReported() throws Exception {
		// a server that refuses every request with an error code, and keeps the reports posted to it
		List<String> posted = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back below to build the server
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Every request body is kept. Only bodies starting with "{" are treated as the JSON
			// report further down.
			posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = "{\"ret\":\"101\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		// server.stop(0) is wrapped as a Closeable so tearDown stops it along with the sockets.
		open.add(() -> server.stop(0));
		// commit writes synchronously, so the activity built next reads this URL.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerApi.KEY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();

		CheckVPNActivity a = Robolectric.buildActivity(CheckVPNActivity.class).setup().get();
		a.findViewById(R.id.check_vpn_button).performClick();
		assertTrue(TestServer.await(() -> a.findViewById(R.id.check_vpn_lin_3).getVisibility() == View.VISIBLE
				&& posted.stream().anyMatch(p -> p.startsWith("{"))));
		assertEquals(a.getString(R.string.dialog_error_title), text(a, R.id.check_text1));
		JSONObject report = JSON.parseObject(posted.stream().filter(p -> p.startsWith("{")).findFirst().get());
		// The ret code 101 from the server is carried into the report as the message
		// ServerApi.getErrorMsg gives for 101.
		assertEquals(ServerApi.getErrorMsg(101), report.getString("error"));
	}
}
