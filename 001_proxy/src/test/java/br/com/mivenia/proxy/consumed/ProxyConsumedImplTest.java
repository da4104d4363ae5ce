/*
 * Tests run ProxyConsumedImpl against a local ServerSocket that acts as the gateway. Each test
 * connects, accepts the proxy, checks its token frame, then trades frames that carry a two-byte
 * length, high byte first. The loopback target is one of three things: a JDK HttpServer, a raw
 * ServerSocket, or a port that was free a moment ago so that connecting to it fails. JUnit builds
 * a new instance per test, so each test gets its own proxy and its own listener on a fresh
 * ephemeral port.
 */
package br.com.mivenia.proxy.consumed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The test plays the gateway on a loopback ServerSocket.
 */
public class ProxyConsumedImplTest {
	private final ProxyConsumedImpl proxy = new ProxyConsumedImpl();
	private ServerSocket gateway;
	private Socket conexao;
	private DataInputStream in;

	@Before
	public void abrirGateway() throws Exception {
		// Port 0 picks a free ephemeral port, and binding to the loopback address keeps it local;
		// the timeout makes accept fail instead of hanging if the proxy never connects.
		gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		gateway.setSoTimeout(15000);
	}

	@After
	public void parar() throws Exception {
		// The proxy is stopped before the gateway socket closes, so its reconnect attempts end
		// first.
		proxy.parar();
		gateway.close();
	}

	private void conectar(int keepAlive, int loopbackPort) throws Exception {
		// iniciar comes first so that the accept below has a connection to take.
		proxy.iniciar("127.0.0.1", gateway.getLocalPort(), "tok", keepAlive, "127.0.0.1", loopbackPort);
		aceitar();
	}

	private void aceitar() throws Exception {
		conexao = gateway.accept();
		conexao.setSoTimeout(15000);
		in = new DataInputStream(conexao.getInputStream());
		// The token must be the first frame on every new connection, reconnections included.
		assertEquals("tok", lerFrame());
	}

	private String lerFrame() throws IOException {
		// readUnsignedShort takes the two length bytes high byte first, so a frame holds at most
		// 65535 bytes; ISO-8859-1 maps each byte to one char, so every byte value comes back
		// unchanged.
		byte[] dados = new byte[in.readUnsignedShort()];
		in.readFully(dados);
		return new String(dados, "ISO-8859-1");
	}

	/** Sends the request frame the given number of times in a single write. */
	private void enviar(int vezes) throws IOException {
		// The Request-Id line is what the proxy must strip before the loopback and put back into
		// the reply.
		byte[] request = "GET /x HTTP/1.1\r\nRequest-Id: 7\r\nHost: localhost\r\n\r\n".getBytes();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frames);
		for (int i = 0; i < vezes; i++) {
			out.writeShort(request.length);
			out.write(request);
		}
		// All the frames go out in one write, so the proxy may get them in a single read and must
		// split them by their lengths.
		conexao.getOutputStream().write(frames.toByteArray());
	}

	private String requisitar() throws IOException {
		enviar(1);
		return lerFrame();
	}

	private static int portaLivre() throws IOException {
		// The socket is closed at once and only its port is kept, so nothing listens there and
		// connecting to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void sendsTheTokenFirstAndStops() throws Exception {
		conectar(60000, portaLivre());
		assertEquals(GatewayConnectionStatus.STARTED_AND_CONNECTED, proxy.getStatus());

		proxy.parar();
		assertEquals(GatewayConnectionStatus.STOPPED, proxy.getStatus());
		// After parar the proxy has closed its side, so the gateway reads end of stream.
		assertEquals(-1, in.read());
	}

	@Test
	public void replaysARequestToTheLoopbackWithItsId() throws Exception {
		HttpServer loopback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		loopback.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("ola " + exchange.getRequestURI()).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		loopback.start();
		try {
			conectar(60000, loopback.getAddress().getPort());
			String response = requisitar();
			// The id comes back right after the status line, ahead of the headers HttpServer
			// wrote.
			assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\nRequest-Id: 7\r\n"));
			// The body echoes the request URI, so "ola /x" shows the request path reached the
			// loopback.
			assertTrue(response, response.endsWith("\r\n\r\nola /x"));
		} finally {
			loopback.stop(0);
		}
	}

	@Test
	public void replaysTheBodyByteForByteAndClosesTheLoopback() throws Exception {
		ServerSocket loopback = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			conectar(60000, loopback.getLocalPort());
			enviar(1);
			Socket servidor = loopback.accept();
			servidor.setSoTimeout(5000);
			// The reply has no Content-Length, and its body holds the non-ASCII bytes C3, A1 and
			// FF.
			servidor.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nol\u00c3\u00a1\u00ff".getBytes("ISO-8859-1"));
			// The body is 5 bytes (o, l, C3, A1, FF), so the proxy adds Content-Length: 5 after
			// the Request-Id line.
			assertEquals("HTTP/1.1 200 OK\r\nRequest-Id: 7\r\nContent-Length: 5\r\n\r\nol\u00c3\u00a1\u00ff", lerFrame());
			ByteArrayOutputStream pedido = new ByteArrayOutputStream();
			// read gives -1 only when the proxy closes the loopback connection, so the loop ending
			// shows that close.
			for (int b; (b = servidor.getInputStream().read()) >= 0;) {
				pedido.write(b);
			}
			// The Request-Id line is gone from what the loopback received.
			assertEquals("GET /x HTTP/1.1\r\nHost: localhost\r\n\r\n", pedido.toString());
		} finally {
			loopback.close();
		}
	}

	@Test
	public void answers500WithTheIdWhenTheLoopbackIsDown() throws Exception {
		// Nothing listens on the free port, so each request fails at the loopback and must be
		// answered with a 500.
		conectar(60000, portaLivre());
		// Both frames reach the proxy in one buffer, and each gets its own reply.
		enviar(2);
		for (int i = 0; i < 2; i++) {
			String response = lerFrame();
			assertTrue(response, response.startsWith("HTTP/1.1 500 Internal Server Error\r\nRequest-Id: 7\r\n"));
			assertTrue(response, response.endsWith("\r\n\r\n"));
		}
	}

	@Test
	public void sendsKeepAlive() throws Exception {
		// With a 100 ms interval and no request sent, the next frame after the token is the
		// keep-alive.
		conectar(100, portaLivre());
		assertEquals("KEEP-ALIVE", lerFrame());
	}

	@Test
	public void reconnectsAfterTheGatewayCloses() throws Exception {
		conectar(60000, portaLivre());
		// Closing the gateway side of the connection must make the proxy connect again and send
		// its token, which aceitar checks within its 15-second timeout.
		conexao.close();
		aceitar();
	}
}
