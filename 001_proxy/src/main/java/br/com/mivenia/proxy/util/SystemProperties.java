/*
 * Each constant is a setting with a default. toString resolves its value: VERSAO comes from
 * project.properties on the classpath, DEPLOY_ID_KEY returns its default, and the rest are looked
 * up by constant name in ./sistema.properties, falling back to the default.
 */
package br.com.mivenia.proxy.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public enum SystemProperties {
	
	
	PORTA_SOCKET_NETTY		("3011"),
	PORTA_SERVIDOR_REST		("1090"),
	TEMPO_LIBERACAO_REQUISICOES	("15"),
	VERSAO ("version"),

	DEPLOY_ID_KEY ("deployid");
	
	private final String valorDefault;
	
	private static Properties propsConfig = null;
	
	private SystemProperties(String valorDefault) {
		this.valorDefault = valorDefault;
	}
	
	
	/**
	 * Throws RuntimeException when the resolved value is not an integer, for example the default
	 * of VERSAO.
	 */
	public Integer intValue() {
		try {
			return Integer.parseInt(this.toString());
		} catch (Exception e) {
			throw new RuntimeException("sistema.properties nao configurado. " + this.toString());
		}
	}
	
	
	@Override
	public String toString() {
		
		switch (this) {
			//VERSAO - valor é buscado no arquivo .properties
			case VERSAO:
				try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("project.properties")) {
					Properties properties = new Properties();
					// Loaded from the classpath on every call. The default is used when it cannot
					// be read.
					properties.load(in);
					return properties.getProperty("version");
				} catch (Exception e) {
					return valorDefault;
				}
			case DEPLOY_ID_KEY:
				return valorDefault;
			default:
				String retorno = getPropertyConfig(super.toString());
				if (retorno != null) {
					return retorno;
				}
				
				return valorDefault;
		}
	}
	
	
	private static synchronized String getPropertyConfig(String property) {
		try {
			// The file is loaded once and cached. propsConfig is assigned before load, so a failed
			// load leaves an empty cache that later calls reuse; each lookup then gets null and
			// its default.
			if (propsConfig == null) {
				propsConfig = new Properties();
				try (FileInputStream in = new FileInputStream("./sistema.properties")) {
					propsConfig.load(in);
				}
			}
			return propsConfig.getProperty(property);
		} catch (Exception e) {
			return null;
		}
	}

}
