package br.com.mivenia.proxy.consumed;

/**
 * The gateway marks each request with a header line "Request-Id: <id>", and the response must
 * carry it back.
 */
class ProxyRequestFilter {
	private static final String REQUEST_ID = "Request-Id: ";

	String data;
	String requestId;

	/**
	 * Splits the request into its id and the request without the id line.
	 */
	static ProxyRequestFilter getRequestId(String request) {
		ProxyRequestFilter filter = new ProxyRequestFilter();
		filter.data = request;
		int inicio = request.indexOf("\r\n" + REQUEST_ID);
		if (inicio >= 0) {
			int fim = request.indexOf("\r\n", inicio + 2);
			filter.requestId = request.substring(inicio + 2 + REQUEST_ID.length(), fim);
			filter.data = request.substring(0, inicio) + request.substring(fim);
		}
		return filter;
	}

	/**
	 * Puts the id line right after the status line.
	 */
	static String insertRequestId(String response, String requestId) {
		int fimStatus = response.indexOf("\r\n");
		if (requestId == null || requestId.isEmpty() || fimStatus < 0) {
			return response;
		}
		return new StringBuilder(response).insert(fimStatus,
				"\r\n" + REQUEST_ID + requestId).toString();
	}
}
