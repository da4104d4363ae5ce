/*
 * Runs one loop per connection. Each pass sleeps the keep-alive interval in milliseconds, sends
 * KEEP-ALIVE, waits 30 seconds, then disconnects the ClientHandler when nothing has been received
 * in the past 30 seconds. pararExecucao clears the loop flag and interrupts a pending sleep.
 */
package br.com.mivenia.proxy.consumed;

import org.apache.log4j.Logger;

class ThreadKeepAlive extends Thread {

	private static final Logger LOGGER = Logger
			.getLogger(ThreadKeepAlive.class);
	private final ClientHandler cliente;
	private final int intervaloKeepAlive;
	private boolean emExecucao = true;

	ThreadKeepAlive(final ClientHandler cliente, final int intervaloKeepAlive) {
		this.cliente = cliente;
		this.intervaloKeepAlive = intervaloKeepAlive;
	}

	void pararExecucao() {
		emExecucao = false;
		try {
			interrupt();
		} catch (SecurityException e) {
			LOGGER.error("Erro ao interromper ThreadKeepAlive.");
		}
	}

	@Override
	public void run() {
		while (emExecucao) {
			try {
				LOGGER.debug("Aguarda intervalo de envio de mensagem.");
				sleep(intervaloKeepAlive);
				LOGGER.debug("envio de mensagem de KEEP ALIVE.");
				cliente.sendAliveMessage();
				sleep(30000);
				// disconnects when nothing arrived in the last 30 seconds
				long agora = System.currentTimeMillis();
				// If the last frame arrived at time t and this check runs at t+30001 ms, the
				// difference is over 30000 and the connection is dropped.
				if (agora - cliente.getLastRecievedTime() > 30000) {
					cliente.desconectar();
				}
			} catch (InterruptedException e) {
				// The interrupt from pararExecucao lands here; the loop then ends because the flag
				// is already false.
				LOGGER.warn("ThreadKeepAlive interrompida.");
			} catch (Exception e) {
				LOGGER.error("Erro: [" + e.getMessage() + "]", e);
			}
		}
	}
}
