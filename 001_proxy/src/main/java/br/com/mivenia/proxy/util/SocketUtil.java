/*
 * Reads from a blocking InputStream by polling available() and sleeping, so a read gives up after
 * a bounded number of idle polls instead of blocking forever. readLine builds on readByte, while
 * readBytes and readByteArray poll on their own; failures are logged where caught and rethrown as
 * plain Exceptions.
 */
package br.com.mivenia.proxy.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SocketUtil {

	private static final Logger LOGGER = Logger.getLogger(SocketUtil.class);
	
	/**
	 * Counts idle polls, not milliseconds; each poll sleeps about 1 ms, so this is roughly 3
	 * seconds of silence.
	 */
	private static final int MAX_TIMEOUT = 3000;

	
	/**
	 * Returns the bytes up to and including CR LF, so "OK\r\n" gives 4 bytes. A maxBufferSize of
	 * zero or less means no limit.
	 */
	public static byte[] readLine(InputStream in, int maxBufferSize) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte ultimo = 0x00;
		byte penultimo = 0x00;
		
		try {
			do {
				penultimo = ultimo;
				ultimo = readByte(in, MAX_TIMEOUT);
				bos.write(ultimo);
				if (maxBufferSize > 0 && bos.size() > maxBufferSize) {
					throw new Exception("Tamanho do buffer excedeu o limite");
				}
			} while (penultimo != 0x0D || ultimo != 0x0A);
	
			return bos.toByteArray();
		} catch (Exception e) {
			LOGGER.warn("Error: [" + e.getMessage() + "]", e);
			throw e;
		}
	}


	/**
	 * Combines two reads big-endian: 0x01 then 0x02 gives 258.
	 */
	public static int read16bitInteger(InputStream in) throws Exception {

		int b1 = in.read(); 
		int b2 = in.read();
		return (b1 << 8) + b2;
	}

	
	public static byte[] readBytes(InputStream in) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			int buffer = 0;
			// buffer counts consecutive 10 ms checks that found no data. Any byte resets it, so
			// the method returns after about 50 ms of quiet, possibly with an empty array.
			while (buffer < 5) {
				buffer++;
				Thread.sleep(10);
				while (in.available() > 0) {
					bos.write(in.read());
					buffer = 0;
				}
			}
			return bos.toByteArray();
		} catch (Exception e) {
			LOGGER.warn("Error: [" + e.getMessage() + "]", e);
			throw e;
		}
	}


	
	/**
	 * Lê apenas 1 byte do fluxo. É bloqueante até receber o byte esperado ou então
	 * atingir o tempo máximo de espera (maxTimeout).
	 */
	public static byte readByte(InputStream in, int maxTimeout) throws Exception {

		int timeout = 0;

		while (true) {
			int available = in.available();
			if (available > 0) {
				return (byte) in.read();
			} else if (available == 0) {
				timeout++;
				if (timeout >= maxTimeout) {
					throw new Exception("Conexão encerrada. Timeout");
				}
			} else if (available < 0) {
				throw new Exception("Conexão encerrada");
			}

			Thread.sleep(1);
		}
	}


	public static byte[] readByteArray(InputStream in, int size) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Chunk buffer; no single read asks for more than its 30000 bytes.
		byte[] data = new byte[30000];
		int readed = 0;
		int timeout = 0;


		// Lê caracteres até chegar ao size, ou então ocorrer algum erro
		// ou timeout. O bloco de código abaixo é bloqueante.
		while (readed < size) {
			Thread.sleep(1);
			int available = in.available();
			// Asks only for what is still missing, so bytes past size stay in the stream: with
			// size 10, readed 6 and 8 available, needed is 4.
			if (available + readed >= size) {
				// leu tudo
				int needed = size - readed;
				int len = in.read(data, 0, Math.min(needed, data.length));
				if (len < 0) {
					throw new Exception("Conexão encerrada. Não leu todos os bytes.");
				}
				bos.write(data, 0, len);
				readed += len;
				// Any progress restarts the idle count, so the timeout limits silence, not total
				// time.
				timeout = 0;
			} else if (available > 0) {
				int len;
				// Esse if é pra evitar erro de "java.lang.ArrayIndexOutOfBoundsException"
				// caso tenha mais bytes disponiveis que o suportado pelo buffer do streaming
				if (available > data.length) {
					len = in.read(data, 0, data.length);
				} else {
					len = in.read(data, 0, available);
				}
				if (len < 0) {
					throw new Exception("Conexão encerrada. Não leu todos os bytes.");
				}
				bos.write(data, 0, len);
				readed += len;
				timeout = 0;
			} else if (available == 0) {
				timeout++;
				if (timeout >= MAX_TIMEOUT) {
					throw new Exception("Conexão encerrada. Timeout");
				}
			} else {
				if (available < 0) {
					throw new Exception("Conexão encerrada");
				}
			}
		}

		return bos.toByteArray();
	}


}
