package br.com.mivenia.proxy.util;

/**
 * 16-bit lengths as two bytes, high byte first, as SocketUtil.read16bitInteger reads them.
 */
public class ByteUtil {

	public static byte[] intTo16Bit(int valor) {
		return new byte[] { (byte) (valor >> 8), (byte) valor };
	}

	public static int byteArrayToInt(byte alto, byte baixo) {
		return ((alto & 0xFF) << 8) + (baixo & 0xFF);
	}
}
