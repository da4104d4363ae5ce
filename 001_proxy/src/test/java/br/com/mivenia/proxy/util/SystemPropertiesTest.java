/*
 * Writes sistema.properties in the working directory, then checks that SystemProperties takes
 * values from it, keeps its defaults for keys the file lacks, and throws on a value that is not a
 * number.
 */
package br.com.mivenia.proxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SystemPropertiesTest {

	@Test
	public void readsSistemaPropertiesOverTheDefaults() throws Exception {
		File file = new File("./sistema.properties");
		FileWriter writer = new FileWriter(file);
		writer.write("PORTA_SOCKET_NETTY=4000\nTEMPO_LIBERACAO_REQUISICOES=quinze\n");
		writer.close();
		try {
			assertEquals(Integer.valueOf(4000), SystemProperties.PORTA_SOCKET_NETTY.intValue());
			// The file has no PORTA_SERVIDOR_REST, so the default 1090 holds.
			assertEquals(Integer.valueOf(1090), SystemProperties.PORTA_SERVIDOR_REST.intValue());
			try {
				SystemProperties.TEMPO_LIBERACAO_REQUISICOES.intValue();
				throw new AssertionError("a value that is not a number must throw");
			} catch (RuntimeException e) {
				// The message carries the raw value, so the bad entry can be found.
				assertEquals("sistema.properties nao configurado. quinze", e.getMessage());
			}
			assertFalse(SystemProperties.VERSAO.toString().contains("$"));
		} finally {
			// Deleting in finally keeps a failed assertion from leaving the file behind for later
			// runs.
			file.delete();
		}
	}
}
