/*
 * Prefixes a payload with a two-byte length, the layout WebSocketBuffer reads back, and writes it
 * to a Netty channel.
 */
package br.com.mivenia.proxy.util;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

public class WebSocketUtil {

	public static void sendMessage(byte[] data, Channel channel) {
		// mensagem prefixada com o tamanho em 2 bytes
		ChannelBuffer message = ChannelBuffers.buffer(data.length + 2);
		message.writeBytes(ByteUtil.intTo16Bit(data.length));
		message.writeBytes(data);
		channel.write(message);
	}
}
