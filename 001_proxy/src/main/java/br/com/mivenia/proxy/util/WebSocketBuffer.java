package br.com.mivenia.proxy.util;

import java.io.ByteArrayOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rebuilds messages framed by a 2-byte length across Netty buffers. A null tamanhoMensagem means
 * the next bytes are a length header.
 */
public class WebSocketBuffer {

	private Integer tamanhoMensagem = null;
	private final ByteArrayOutputStream dataAgrupado = new ByteArrayOutputStream();
	private byte[] data;
	
	
	/**
	 * Returns null while the current message is still incomplete. A buffer that holds more than
	 * one message keeps the rest readable, for the next call.
	 */
	public byte[] readMessage(ChannelBuffer mensagem) throws Exception {
		data = null;
		processarDadosLidos(mensagem);
		return data;
	}

	
	private void processarDadosLidos(ChannelBuffer mensagem) throws Exception {
		if (tamanhoMensagem == null) {
			// A header split across buffers keeps its first byte in dataAgrupado until the second
			// one arrives.
			if (dataAgrupado.size() + mensagem.readableBytes() < 2) {
				dataAgrupado.write(mensagem.readByte());
				return;
			}
			byte[] size = new byte[2];
			int guardados = dataAgrupado.size();
			System.arraycopy(dataAgrupado.toByteArray(), 0, size, 0, guardados);
			dataAgrupado.reset();
			mensagem.readBytes(size, guardados, 2 - guardados);
			tamanhoMensagem = ByteUtil.byteArrayToInt(size[0], size[1]);
		}
		
		if (tamanhoMensagem != null) {
			int bytesParaLer = 0;
			// Reads no further than the frame's end, so the next frame's bytes stay in mensagem
			// for a later call.
			if (tamanhoMensagem <= mensagem.readableBytes() + dataAgrupado.size()) {
				bytesParaLer = tamanhoMensagem - dataAgrupado.size();
			} else {
				bytesParaLer = mensagem.readableBytes();
			}
			
			byte[] temp = new byte[bytesParaLer];
			mensagem.readBytes(temp, 0, bytesParaLer);
			dataAgrupado.write(temp);
			
			if (dataAgrupado.size() >= tamanhoMensagem) {
				data = dataAgrupado.toByteArray();
				dataAgrupado.reset();
				tamanhoMensagem = null;
			}
		}
		// Stops at a complete message; the caller reads the next one from the same buffer.
	}
}
