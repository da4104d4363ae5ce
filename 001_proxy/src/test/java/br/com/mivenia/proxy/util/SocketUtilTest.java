/*
 * Checks SocketUtil's stream readers: readLine returns each line with its CRLF, including the
 * empty line that ends a header, and readByteArray returns exactly the count asked for.
 */
package br.com.mivenia.proxy.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class SocketUtilTest {

	@Test
	public void readsLinesWithTheirCrLfAndBytesUpToTheSize() throws Exception {
		InputStream in = new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: x\r\n\r\nabcdef".getBytes());
		assertEquals("GET / HTTP/1.1\r\n", new String(SocketUtil.readLine(in, 2000)));
		assertEquals("Host: x\r\n", new String(SocketUtil.readLine(in, 2000)));
		assertEquals("\r\n", new String(SocketUtil.readLine(in, 2000)));
		assertEquals("abc", new String(SocketUtil.readByteArray(in, 3)));
		assertEquals("def", new String(SocketUtil.readByteArray(in, 3)));
		// 40000 bytes, more than a signed 16-bit value holds, still come back whole.
		assertEquals(40000, SocketUtil.readByteArray(new ByteArrayInputStream(new byte[40000]), 40000).length);
	}

	@Test(expected = Exception.class)
	public void readLineFailsPastTheLimit() throws Exception {
		// A limit of 5 is shorter than this 16-byte line, so readLine must throw instead of
		// returning part of it.
		SocketUtil.readLine(new ByteArrayInputStream("GET / HTTP/1.1\r\n".getBytes()), 5);
	}
}
