/*
 * The three states ProxyConsumed.getStatus reports for the gateway connection.
 */
package br.com.mivenia.proxy.consumed;

public enum GatewayConnectionStatus {
	STOPPED, STARTED_BUT_NOT_CONNECTED, STARTED_AND_CONNECTED
}
