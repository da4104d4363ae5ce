/*
 * Checks that WebSocketBuffer rebuilds a frame whose bytes arrive over several Netty buffers, and
 * that ByteUtil's two-byte lengths agree with SocketUtil.read16bitInteger.
 */
package br.com.mivenia.proxy.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class WebSocketBufferTest {

	@Test
	public void rebuildsAFrameSplitOverBuffers() throws Exception {
		WebSocketBuffer buffer = new WebSocketBuffer();
		// One byte is only half of the length, so there is no message yet.
		assertNull(buffer.readMessage(ChannelBuffers.wrappedBuffer(new byte[] { 0 })));
		// The length 0x0005 is now complete, but only 2 of the 5 bytes have arrived, so this call
		// still gives null.
		assertNull(buffer.readMessage(ChannelBuffers.wrappedBuffer(new byte[] { 5, 'h', 'e' })));
		assertArrayEquals("hello".getBytes(),
				buffer.readMessage(ChannelBuffers.wrappedBuffer("llo".getBytes())));
	}

	@Test
	public void byteUtilAgreesWithRead16bitInteger() throws Exception {
		// 0x01 * 256 + 0x2C = 256 + 44 = 300.
		assertEquals(300, ByteUtil.byteArrayToInt((byte) 0x01, (byte) 0x2C));
		// 65000 is past the signed short range, and masking each byte with 0xFF keeps it unsigned,
		// so it comes back as 65000.
		byte[] bytes = ByteUtil.intTo16Bit(65000);
		assertEquals(65000, ByteUtil.byteArrayToInt(bytes[0], bytes[1]));
		assertEquals(65000, SocketUtil.read16bitInteger(new ByteArrayInputStream(bytes)));
	}
}
