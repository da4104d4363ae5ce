package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the gateway that 001_proxy connects to, which cannot be had here. The proxy
 * connects on gatewayPort and sends its token as the first frame (2-byte length, high byte first,
 * then the bytes); each HTTP request received on httpPort is sent to it as a frame marked with
 * "Request-Id: n", and the response frame with that id goes back to the HTTP client. A new proxy
 * connection replaces the old one.
 *
 * Usage: java -cp stubs.jar gateway.GatewayStub <gatewayPort> <httpPort>
 */
public class GatewayStub {
	private static volatile Socket proxy;
	private static final BlockingQueue<String> respostas = new LinkedBlockingQueue<String>();

	public static void main(String[] args) throws IOException {
		final ServerSocket gateway = new ServerSocket(Integer.parseInt(args[0]));
		ServerSocket http = new ServerSocket(Integer.parseInt(args[1]));
		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						atender(gateway.accept());
					} catch (IOException e) {
						System.out.println("Falha ao aceitar o proxy: " + e);
					}
				}
			}
		}.start();
		for (int id = 1;; id++) {
			Socket cliente = http.accept();
			try {
				repassar(cliente, Integer.toString(id));
			} catch (Exception e) {
				System.out.println("Falha na requisicao " + id + ": " + e);
			} finally {
				cliente.close();
			}
		}
	}

	private static void atender(final Socket socket) throws IOException {
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		System.out.println("Proxy conectado, token: " + lerFrame(in));
		if (proxy != null) {
			proxy.close();
		}
		proxy = socket;
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						String frame = lerFrame(in);
						if ("KEEP-ALIVE".equals(frame)) {
							System.out.println("KEEP-ALIVE recebido");
							enviarFrame(socket, "|KEEP-ALIVE-RECIEVED|");
						} else {
							respostas.add(frame);
						}
					}
				} catch (IOException e) {
					System.out.println("Conexao com o proxy encerrada");
					if (proxy == socket) {
						proxy = null;
					}
				}
			}
		}.start();
	}

	private static void repassar(Socket cliente, String id) throws Exception {
		InputStream in = cliente.getInputStream();
		String cabecalho = lerCabecalho(in);
		int tamanho = 0;
		for (String linha : cabecalho.split("\r\n")) {
			if (linha.toLowerCase().startsWith("content-length:")) {
				tamanho = Integer.parseInt(linha.substring(15).trim());
			}
		}
		byte[] corpo = new byte[tamanho];
		new DataInputStream(in).readFully(corpo);
		int fimLinha = cabecalho.indexOf("\r\n");
		String requisicao = cabecalho.substring(0, fimLinha) + "\r\nRequest-Id: " + id
				+ cabecalho.substring(fimLinha) + new String(corpo, StandardCharsets.ISO_8859_1);
		String resposta = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n";
		Socket atual = proxy;
		if (atual != null) {
			respostas.clear();
			enviarFrame(atual, requisicao);
			resposta = "HTTP/1.1 504 Gateway Timeout\r\nContent-Length: 0\r\n\r\n";
			String marca = "\r\nRequest-Id: " + id + "\r\n";
			for (String frame; (frame = respostas.poll(30, TimeUnit.SECONDS)) != null;) {
				if (frame.contains(marca)) {
					resposta = frame.replace(marca, "\r\n");
					break;
				}
			}
		}
		System.out.println("Requisicao " + id + ": " + resposta.substring(0, resposta.indexOf("\r\n")));
		cliente.getOutputStream().write(resposta.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String lerCabecalho(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String lido = "";
		while (!lido.endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("Cabecalho incompleto");
			}
			bos.write(b);
			lido = new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		return lido;
	}

	private static String lerFrame(DataInputStream in) throws IOException {
		byte[] dados = new byte[in.readUnsignedShort()];
		in.readFully(dados);
		return new String(dados, StandardCharsets.ISO_8859_1);
	}

	private static void enviarFrame(Socket socket, String dados) throws IOException {
		byte[] bytes = dados.getBytes(StandardCharsets.ISO_8859_1);
		synchronized (socket) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(bytes.length);
			out.write(bytes);
			out.flush();
		}
	}
}
