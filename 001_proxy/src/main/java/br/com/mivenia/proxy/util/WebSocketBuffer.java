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
	 * Returns null while the current message is still incomplete.
	 */
	public byte[] readMessage(ChannelBuffer mensagem) throws Exception {
		if (data != null) {
			data = null;
		}
		processarDadosLidos(mensagem);
		return data;
	}

	
	private void processarDadosLidos(ChannelBuffer mensagem) throws Exception {
		if (tamanhoMensagem == null) {
			dataAgrupado.reset();
			byte[] size = new byte[2];
			mensagem.readBytes(size, 0, 2);
			tamanhoMensagem = ByteUtil.byteArrayToInt(size[0], size[1]);
		}
		
		if (tamanhoMensagem != null) {
			int bytesParaLer = 0;
			// Reads no further than the frame's end, so the next frame's bytes stay in mensagem
			// for the recursive call.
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
		
		if (mensagem.readableBytes() > 0) {
			processarDadosLidos(mensagem);
		}

	}
}
