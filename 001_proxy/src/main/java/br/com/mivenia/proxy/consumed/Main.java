package br.com.mivenia.proxy.consumed;

import br.com.mivenia.proxy.util.SystemProperties;

import org.apache.log4j.Logger;

/**
 * Connects to the gateway and replays its requests to the REST server of this machine until the
 * process is stopped.
 */
public class Main {
	private final static Logger LOGGER = Logger.getLogger(Main.class);

	public static void main(String[] args) {
		if (args.length < 4) {
			System.err.println("Uso: java -jar proxy.jar <gatewayHost> <gatewayPort> <token> <keepAliveMs>");
			System.exit(1);
		}
		LOGGER.info("Versao: [" + SystemProperties.VERSAO + "]");
		final ProxyConsumed proxy = new ProxyConsumedImpl();
		proxy.iniciar(args[0], Integer.parseInt(args[1]), args[2],
				Integer.parseInt(args[3]), "localhost",
				SystemProperties.PORTA_SERVIDOR_REST.intValue());
		LOGGER.info("Estado da conexao: [" + proxy.getStatus() + "]");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				proxy.parar();
				LOGGER.info("Estado da conexao: [" + proxy.getStatus() + "]");
			}
		});
	}
}
