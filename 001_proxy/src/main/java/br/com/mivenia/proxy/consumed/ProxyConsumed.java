package br.com.mivenia.proxy.consumed;

/**
 * A connection to the gateway whose requests are replayed to the loopback host and port.
 */
public abstract class ProxyConsumed {
	protected String gatewayHost;
	protected int gatewayPort;
	protected String token;
	protected int tempoKeepAlive;
	protected String loopbackHost;
	protected int loopbackPort;

	public abstract void iniciar(String host, int port, String token,
			int tempoKeepAlive, String loopbackHost, int loopbackPort);

	public abstract void parar();

	public abstract GatewayConnectionStatus getStatus();
}
