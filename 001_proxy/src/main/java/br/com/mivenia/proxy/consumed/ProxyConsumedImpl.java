/*
 * Keeps one client connection to the gateway open and restores it after it drops. iniciar saves
 * its arguments, starts the monitor thread, then starts a connection thread that builds a Netty
 * bootstrap with a fresh ClientHandler per pipeline and connects. That thread blocks until the
 * channel closes. iniciar itself waits until the connect attempt finishes or 15 seconds pass.
 * Every 5 seconds the monitor calls iniciar again if the connection thread is gone and the status
 * is not STOPPED. parar closes everything and sets STOPPED, which ends the monitor loop.
 */
package br.com.mivenia.proxy.consumed;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

class ProxyConsumedImpl extends ProxyConsumed {
	private final static Logger LOGGER = Logger
			.getLogger(ProxyConsumedImpl.class);

	/**
	 * Milliseconds the monitor sleeps between connection checks.
	 */
	private final static int TEMPO_RECONEXAO = 5000;

	/**
	 * One-shot flag polled by iniciar, set either by the timer after 15 seconds or by the
	 * connection thread once the attempt ends; volatile because these threads differ from the
	 * caller's.
	 */
	private class CustomTask extends TimerTask {
		private volatile boolean isDone = false;

		public boolean isDone() {
			return isDone;
		}

		@Override
		public boolean cancel() {
			isDone = true;
			return super.cancel();
		}

		@Override
		public void run() {
			isDone = true;
		}
	}

	private ClientBootstrap bootstrap;
	private ChannelFuture sock;

	private Thread thrMonitor = null;
	private Thread thrConnection = null;

	/**
	 * Volatile because the monitor thread reads it while other threads set it.
	 */
	private volatile GatewayConnectionStatus status = GatewayConnectionStatus.STOPPED;

	@Override
	public void parar() {
		try {
			if (sock != null) {
				sock.cancel();
				Channel channel = sock.getChannel();
				if (channel != null) {
					channel.close();
				}
			}
			if (bootstrap != null) {
				bootstrap.releaseExternalResources();
			}
			if (thrConnection != null) {
				thrConnection.interrupt();
			}

		} catch (Exception e) {
			LOGGER.error("Falha no fechamento da conexao com o Gateway. Error: ["
					+ e.getMessage() + "]");
			e.printStackTrace();
		} finally {
			bootstrap = null;
			sock = null;
			thrConnection = null;
			status = GatewayConnectionStatus.STOPPED;
		}
	}

	private void verificarAtividade() {
		LOGGER.info("Iniciando a thread de monitoria da conexao com o Gateway.");
		// Only one monitor runs at a time; the monitor clears thrMonitor itself when its loop
		// ends.
		if (this.thrMonitor == null) {
			this.thrMonitor = new Thread() {
				@Override
				public void run() {
					LOGGER.info("Thread de monitoria da conexao com o Gateway aberta.");
					while (!GatewayConnectionStatus.STOPPED.equals(status)) {
						try {
							Thread.sleep(TEMPO_RECONEXAO);
							if (!isRunning()
									&& !GatewayConnectionStatus.STOPPED
											.equals(status)) {
								LOGGER.info("Iniciando por perda de conexao");
								// Reconnects with the fields saved by the previous iniciar call.
								iniciar(gatewayHost, gatewayPort, token,
										tempoKeepAlive, loopbackHost,
										loopbackPort);
							}

						} catch (Exception e) {
							LOGGER.error("Erro ao habilitar a conexao com o gateway. Error: ["
									+ e.getMessage() + "]");
							e.printStackTrace();
						}
					}
					thrMonitor = null;
				}
			};
			thrMonitor.start();
		}
	}

	/**
	 * The interrupted check makes parar's interrupt count as stopped at once, before the thread
	 * actually ends.
	 */
	private boolean isRunning() {
		return thrConnection != null && thrConnection.isAlive()
				&& !thrConnection.isInterrupted();
	}

	@Override
	public void iniciar(String host, int port, String token,
			int tempoKeepAlive, String loopbackHost, int loopbackPort) {
		gatewayHost = host;
		gatewayPort = port;
		this.token = token;
		this.tempoKeepAlive = tempoKeepAlive;
		this.loopbackHost = loopbackHost;
		this.loopbackPort = loopbackPort;

		LOGGER.info("Iniciando a conexao com o Gateway. Gateway Host: ["
				+ gatewayHost + "] Gateway Port: [" + gatewayPort
				+ "] Tempo KeepAlive: [" + tempoKeepAlive
				+ "] Loopback Host: [" + loopbackHost + "] Loopback Port: ["
				+ loopbackPort + "]");

		if (!isRunning()) {
			// Set before the monitor starts so its loop condition does not see STOPPED.
			status = GatewayConnectionStatus.STARTED_BUT_NOT_CONNECTED;
			// Started once the status is set, or the monitor may see STOPPED and end at once.
			verificarAtividade();

			// waits up to 15 seconds for the connection attempt
			final CustomTask task = new CustomTask();
			Timer timer = new Timer();
			timer.schedule(task, 15000);

			this.thrConnection = new Thread() {
				@Override
				public void run() {
					LOGGER.debug("Thread de conexao com o gateway aberta");
					bootstrap = new ClientBootstrap(
							new NioClientSocketChannelFactory(Executors
									.newCachedThreadPool(), Executors
									.newCachedThreadPool()));
					bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
						@Override
						public ChannelPipeline getPipeline() throws Exception {
							return Channels.pipeline(new ClientHandler(token,
									tempoKeepAlive,
									ProxyConsumedImpl.this.loopbackHost,
									ProxyConsumedImpl.this.loopbackPort));
						}
					});
					LOGGER.debug("Abrindo conexao com o gateway");
					InetSocketAddress remoteAddress = new InetSocketAddress(
							host, port);
					sock = bootstrap.connect(remoteAddress);
					sock.awaitUninterruptibly();
					if (sock.isSuccess()) {
						status = GatewayConnectionStatus.STARTED_AND_CONNECTED;
						LOGGER.debug("Conexao com o gateway aberta com sucesso");
					} else {
						LOGGER.warn("Falha na abertura da conexao com o gateway");
					}
					task.cancel();
					// Blocks until the channel closes, whether through desconectar,
					// exceptionCaught or parar. It then frees resources and clears thrConnection
					// so isRunning turns false and the monitor can reconnect.
					sock.getChannel().getCloseFuture().awaitUninterruptibly();

					bootstrap.releaseExternalResources();
					thrConnection = null;
				}
			};

			LOGGER.debug("Iniciando thread de conexao com o gateway");
			thrConnection.start();
			try {
				// Polls every 10 ms until either the timer or the connection thread marks the task
				// done.
				while (!task.isDone()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Ends the Timer's background thread, which would otherwise stay alive after the task.
			timer.cancel();
			LOGGER.debug("Resultado da inicializa\u00e7\u00e3o: ["
					+ status.name() + "]");
		} else {
			LOGGER.warn("N\u00e3o foi iniciado pois j\u00e1 havia conex\u00e3o iniciada. Estado atual da conex\u00e3o: ["
					+ status.name() + "]");
		}
	}

	@Override
	public GatewayConnectionStatus getStatus() {
		return status;
	}
}
