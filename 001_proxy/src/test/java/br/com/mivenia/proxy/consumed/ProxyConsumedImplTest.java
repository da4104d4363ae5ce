package br.com.mivenia.proxy.consumed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		gateway.setSoTimeout(15000);
	}

	@After
	public void parar() throws Exception {
		proxy.parar();
		gateway.close();
	}

	private void conectar(int keepAlive, int loopbackPort) throws Exception {
		proxy.iniciar("127.0.0.1", gateway.getLocalPort(), "tok", keepAlive, "127.0.0.1", loopbackPort);
		aceitar();
	}

	private void aceitar() throws Exception {
		conexao = gateway.accept();
		conexao.setSoTimeout(15000);
		in = new DataInputStream(conexao.getInputStream());
		assertEquals("tok", lerFrame());
	}

	private String lerFrame() throws IOException {
		byte[] dados = new byte[in.readUnsignedShort()];
		in.readFully(dados);
		return new String(dados);
	}

	private String requisitar() throws IOException {
		byte[] request = "GET /x HTTP/1.1\r\nRequest-Id: 7\r\nHost: localhost\r\n\r\n".getBytes();
		DataOutputStream out = new DataOutputStream(conexao.getOutputStream());
		out.writeShort(request.length);
		out.write(request);
		return lerFrame();
	}

	private static int portaLivre() throws IOException {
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
			assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\nRequest-Id: 7\r\n"));
			assertTrue(response, response.endsWith("\r\n\r\nola /x"));
		} finally {
			loopback.stop(0);
		}
	}

	@Test
	public void answers500WithTheIdWhenTheLoopbackIsDown() throws Exception {
		conectar(60000, portaLivre());
		assertTrue(requisitar().startsWith("HTTP/1.1 500 Internal Server Error\r\nRequest-Id: 7\r\n"));
	}

	@Test
	public void sendsKeepAlive() throws Exception {
		conectar(100, portaLivre());
		assertEquals("KEEP-ALIVE", lerFrame());
	}

	@Test
	public void reconnectsAfterTheGatewayCloses() throws Exception {
		conectar(60000, portaLivre());
		conexao.close();
		aceitar();
	}
}
