/*
 * Relays proxied HTTP requests from a gateway connection to a local HTTP server and sends the
 * answers back over that connection. On connect it writes a length-prefixed token and starts a
 * ThreadKeepAlive. Each incoming frame is assembled by WebSocketBuffer. Empty or keep-alive
 * acknowledgement frames only refresh the last-received time. Any other frame is parsed into a
 * request id and raw request, which is sent to the loopback host over a fresh socket; the reply is
 * read, given a Content-Length if needed, tagged with the id and written back with a 16-bit length
 * prefix. Failures produce a fixed 500 reply.
 */
package br.com.mivenia.proxy.consumed;

import br.com.mivenia.proxy.util.ByteUtil;
import br.com.mivenia.proxy.util.SocketUtil;
import br.com.mivenia.proxy.util.WebSocketBuffer;
import br.com.mivenia.proxy.util.WebSocketUtil;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

class ClientHandler extends SimpleChannelUpstreamHandler {
	private final static Logger LOGGER = Logger.getLogger(ClientHandler.class);
	/**
	 * Built once in the constructor and written to the channel on connect.
	 */
	private final ChannelBuffer tokenMessage;
	/**
	 * Channel of the latest connect or message; desconectar, sendProxyResponse and
	 * sendAliveMessage all write to it.
	 */
	private Channel lastChannel;
	/**
	 * Request being served, kept so sendProxyEmptyResponse can tag its 500 reply with the request
	 * id; cleared after each reply.
	 */
	private ProxyRequestFilter lastRequest;
	private final WebSocketBuffer socketBuffer = new WebSocketBuffer();
	private final int intervaloKeepAlive;
	private ThreadKeepAlive thrKeepAlive;
	/**
	 * Wall-clock milliseconds of the last frame from the gateway, read by ThreadKeepAlive to
	 * decide when to disconnect.
	 */
	private long lastResponseRecieved;
	private final String loopbackHost;
	private final int loopbackPort;

	ClientHandler(String token, int intervaloKeepAlive, String loopbackHost,
			int loopbackPort) {
		this.loopbackHost = loopbackHost;
		this.loopbackPort = loopbackPort;
		// token prefixed by its length in 16 bits
		tokenMessage = ChannelBuffers.buffer(token.length() + 2);
		tokenMessage.writeBytes(ByteUtil.intTo16Bit(token.length()));
		tokenMessage.writeBytes(token.getBytes());
		this.intervaloKeepAlive = intervaloKeepAlive;
	}

	/**
	 * Called by ThreadKeepAlive when the gateway has gone silent; closing the channel triggers
	 * channelClosed, which stops that keep-alive thread.
	 */
	void desconectar() {
		LOGGER.info("Desconectando.");
		lastChannel.disconnect();
		LOGGER.debug("Fechando canal.");
		lastChannel.close();
		LOGGER.debug("Canal fechado");
		lastRequest = null;
	}

	/**
	 * Stops the keep-alive thread and drops the reference, so a later closure finds null and does
	 * nothing.
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOGGER.debug("Fechando thread.");
		if (thrKeepAlive != null) {
			thrKeepAlive.pararExecucao();
		}
		thrKeepAlive = null;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx,
			ChannelStateEvent event) {
		LOGGER.info("Conectando");
		lastChannel = event.getChannel();
		// The token goes out before anything else; the timer is then reset so the first keep-alive
		// check does not count time from before the connection.
		lastChannel.write(tokenMessage);
		setNowToLastReceived();
		thrKeepAlive = new ThreadKeepAlive(this, intervaloKeepAlive);
		thrKeepAlive.start();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) {
		try {
			lastChannel = event.getChannel();
			byte[] data = socketBuffer.readMessage((ChannelBuffer) event
					.getMessage());
			// A null result means the frame is not yet complete, so nothing is handled until more
			// bytes arrive.
			if (data != null) {
				// An empty payload still counts as a sign of life from the gateway.
				if (Arrays.equals("".getBytes(), data)) {
					LOGGER.debug("Mensagem vazia.");
					setNowToLastReceived();
					return;
				}
				if (Arrays.equals("|KEEP-ALIVE-RECIEVED|".getBytes(), data)) {
					LOGGER.debug("Mensagem de keep-alive.");
					setNowToLastReceived();
					return;
				}

				setNowToLastReceived();
				// Decoding with ISO-8859-1 here and re-encoding with it below keeps every request
				// byte unchanged.
				lastRequest = ProxyRequestFilter.getRequestId(new String(data,
						0, data.length, ISO_8859_1));

				LOGGER.debug("Abrindo soket: [" + loopbackHost
						+ "] na porta: [" + loopbackPort + "]");
				// A new socket per request, closed in the finally block even when sending or
				// reading fails.
				Socket sock = new Socket(loopbackHost, loopbackPort);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					sendRequestLoopback(lastRequest.data.getBytes(ISO_8859_1), sock);
					readResponseLoopback(sock, bos);
				} finally {
					sock.close();
				}

				ByteArrayOutputStream response = filterProxyResponse(bos,
						lastRequest.requestId);

				sendProxyResponse(response);
				// Cleared so a later failure is not tagged with this request's id.
				lastRequest = null;
			} else {
				LOGGER.warn("Aguardando restante da mensagem");
			}
		} catch (Exception ex) {
			// Any failure still answers the gateway, with a 500 carrying the current request id
			// when one is known.
			LOGGER.fatal("Falha: [" + ex.getMessage() + "]", ex);
			sendProxyEmptyResponse();
		} finally {
			// One buffer may hold several frames; each is handled in turn.
			if (((ChannelBuffer) event.getMessage()).readable()) {
				messageReceived(ctx, event);
			}
		}
	}

	/**
	 * Builds a fixed 500 header with no body, inserting the request id only when it is non-empty.
	 */
	private void sendProxyEmptyResponse() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		String error = "HTTP/1.1 500 Internal Server Error\r\n"
				+ "Server: Apache-Coyote/1.1\r\n"
				+ "ETag: W/\"23292-1489497372000\"\r\n\r\n";
		if (lastRequest != null && lastRequest.requestId != null
				&& !lastRequest.requestId.isEmpty()) {
			error = ProxyRequestFilter.insertRequestId(error,
					lastRequest.requestId);
		}
		try {
			bos.write(error.getBytes());
		} catch (IOException e) {
			LOGGER.fatal("Falha: [" + e.getMessage() + "]", e);
		}
		sendProxyResponse(bos);
	}

	private ByteArrayOutputStream filterProxyResponse(
			ByteArrayOutputStream bos, final String requestId) {
		ByteArrayOutputStream bosResult = new ByteArrayOutputStream();
		// ISO-8859-1 maps each byte to one char, so a binary body comes back unchanged and
		// Content-Length counts bytes.
		String fullPack = new String(bos.toByteArray(), ISO_8859_1);
		fullPack = resolveInvalidPackContentLength(fullPack);
		fullPack = ProxyRequestFilter.insertRequestId(fullPack, requestId);
		byte[] fullPackBytes = fullPack.getBytes(ISO_8859_1);
		bosResult.write(fullPackBytes, 0, fullPackBytes.length);
		return bosResult;
	}

	/**
	 * Reads the header first, then picks the body strategy: no body when the header text contains
	 * "No Content" or "Not Modified", exactly Content-Length bytes when that value parses,
	 * otherwise bytes until the stream gives an empty read.
	 */
	private void readResponseLoopback(Socket sock, ByteArrayOutputStream bos)
			throws Exception {
		byte[] header = readHeader(sock);
		bos.write(header);
		String headerStr = new String(header, 0, header.length);
		if (!headerStr.contains("No Content")
				&& !headerStr.contains("Not Modified")) {
			Integer contentLength = getContentLength(headerStr);
			if (contentLength != null) {
				byte[] data = SocketUtil.readByteArray(sock.getInputStream(),
						contentLength);
				bos.write(data);
			} else {
				byte[] data = readBody(sock);
				bos.write(data);
			}
		} else {
			LOGGER.debug("nao existe content");
		}
	}

	private void sendRequestLoopback(byte[] data, Socket sock)
			throws IOException {
		sock.getOutputStream().write(data);
		sock.getOutputStream().flush();
	}

	/**
	 * Frames the reply as a 2-byte length followed by the bytes, so a 300-byte reply becomes a
	 * 302-byte buffer.
	 */
	private void sendProxyResponse(ByteArrayOutputStream bos) {
		byte[] response = bos.toByteArray();
		LOGGER.debug("Tamanho da resposta: [" + response.length + "]");

		ChannelBuffer msgBufHeader = ChannelBuffers.buffer(response.length + 2);
		msgBufHeader.writeBytes(ByteUtil.intTo16Bit(response.length));
		msgBufHeader.writeBytes(response);
		lastChannel.write(msgBufHeader);
		LOGGER.debug("Resposta enviada ao servidor");
	}

	/**
	 * Matches case-insensitively and parses the trimmed text between "content-length:" and the
	 * next CRLF; for "HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\n" it returns 42. It returns
	 * null when the name is absent or the value fails to parse, which makes the caller read until
	 * the stream ends.
	 */
	private Integer getContentLength(String headerStr) {
		try {
			String lowercaseHead = headerStr.toLowerCase();
			String strContentLength = "content-length:";

			int indiceInicial = lowercaseHead.indexOf(strContentLength);
			if (indiceInicial <= 0) {
				return null;
			}
			int indiceFinal = lowercaseHead.indexOf("\r\n", indiceInicial);

			String contentLength = lowercaseHead.substring(indiceInicial
					+ strContentLength.length(), indiceFinal);
			LOGGER.debug("content-length: [" + contentLength + "]");

			return Integer.parseInt(contentLength.trim());
		} catch (Exception ex) {
			LOGGER.error("Falha: [" + ex.getMessage() + "]", ex);
			return null;
		}
	}

	/**
	 * Adds a Content-Length header when the reply has neither one nor chunked encoding. For
	 * "HTTP/1.1 200 OK\r\n\r\nhello", the blank line starts at index 15 and the body is 5 chars,
	 * giving "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello". Because the caller decodes with
	 * ISO-8859-1, the char count equals the byte count. On any exception the input is returned
	 * unchanged.
	 */
	static String resolveInvalidPackContentLength(String headerStr) {
		try {
			String lowercaseHead = headerStr.toLowerCase();
			if (lowercaseHead.contains("content-length:")
					|| lowercaseHead.contains("transfer-encoding: chunked")
					|| lowercaseHead.contains("transfer-encoding:chunked")) {
				return headerStr;
			}
			int indiceInicialBody = headerStr.indexOf("\r\n\r\n");
			if (indiceInicialBody > 0) {
				int contentLength = headerStr.substring(indiceInicialBody + 4)
						.length();
				if (contentLength > 0) {
					headerStr = new StringBuffer(headerStr).insert(
							indiceInicialBody,
							"\r\nContent-Length: " + contentLength)
							.toString();
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Falha: [" + ex.getMessage() + "]", ex);
		}
		return headerStr;
	}

	// reads lines until the empty line (CRLF only) that ends the header
	private byte[] readHeader(Socket sock) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = null;
		do {
			data = SocketUtil.readLine(sock.getInputStream(), 2000);
			bos.write(data);
		} while (data.length != 2);
		return bos.toByteArray();
	}

	/**
	 * Used only when no Content-Length was found; the loop ends at the first empty read.
	 */
	private byte[] readBody(Socket sock) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = null;
		do {
			data = SocketUtil.readBytes(sock.getInputStream());
			bos.write(data);
		} while (data.length > 0);
		return bos.toByteArray();
	}

	/**
	 * Called by ThreadKeepAlive; unlike replies, this message is framed through WebSocketUtil
	 * rather than with the 2-byte prefix.
	 */
	void sendAliveMessage() {
		byte[] data = "KEEP-ALIVE".getBytes();
		WebSocketUtil.sendMessage(data, lastChannel);
		LOGGER.debug("KEEP-ALIVE enviado");
	}

	private void setNowToLastReceived() {
		lastResponseRecieved = System.currentTimeMillis();
	}

	public long getLastRecievedTime() {
		return lastResponseRecieved;
	}

	/**
	 * Closing the channel here also fires channelClosed, which stops the keep-alive thread.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent ex) {
		LOGGER.error("Unexpected exception from downstream. Error: ["
				+ ex.getCause() + "]");
		ex.getChannel().close();
	}
}
