/*
 * Receives each object the driver registers, with the class it is registered under.
 */
package ej.basedriver;

public interface RegistrationListener {

	<T> void onRegister(Class<T> type, T object);

}
