/*
 * Checks two string rules the proxy applies. ClientHandler adds Content-Length only when a reply
 * has a body and neither a length nor chunked encoding. ProxyRequestFilter moves the Request-Id
 * line from the request to the reply.
 */
package br.com.mivenia.proxy.consumed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseRulesTest {

	@Test
	public void contentLengthIsAddedOnlyToABodyWithoutIt() {
		// "hello" is 5 bytes, so Content-Length: 5 goes in as the last header, before the blank
		// line.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
				ClientHandler.resolveInvalidPackContentLength("HTTP/1.1 200 OK\r\n\r\nhello"));
		String[] unchanged = { "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
				"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n",
				"HTTP/1.1 204 No Content\r\nServer: x\r\n\r\n" };
		for (String response : unchanged) {
			assertEquals(response, ClientHandler.resolveInvalidPackContentLength(response));
		}
	}

	@Test
	public void requestIdIsTakenFromTheRequestAndPutIntoTheResponse() {
		ProxyRequestFilter filter = ProxyRequestFilter
				.getRequestId("GET / HTTP/1.1\r\nRequest-Id: 42\r\nHost: x\r\n\r\n");
		assertEquals("42", filter.requestId);
		assertEquals("GET / HTTP/1.1\r\nHost: x\r\n\r\n", filter.data);
		assertEquals("HTTP/1.1 200 OK\r\nRequest-Id: 42\r\nServer: x\r\n\r\n",
				ProxyRequestFilter.insertRequestId("HTTP/1.1 200 OK\r\nServer: x\r\n\r\n", "42"));

		// With no id line the request stays as it is, requestId is null, and a null id leaves the
		// reply unchanged.
		filter = ProxyRequestFilter.getRequestId("GET / HTTP/1.1\r\nHost: x\r\n\r\n");
		assertNull(filter.requestId);
		assertEquals("GET / HTTP/1.1\r\nHost: x\r\n\r\n", filter.data);
		assertEquals("HTTP/1.1 200 OK\r\n\r\n",
				ProxyRequestFilter.insertRequestId("HTTP/1.1 200 OK\r\n\r\n", null));
	}
}
