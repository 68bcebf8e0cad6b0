package com.solsatra.android.GAND.GloftFAIP;

/**
* Classe que representa algum tipo de exceção ocorrida na aplicação
*/
public class AppException extends Exception {
	/**
	 * Both constructors delegate to Exception and keep no cause.
	 */
	public AppException() {
		super();
	}

	public AppException(String message) {
		super(message);
	}
}
