/*
 * Callback that receives the JembeActivity so it can act on it.
 */
package fr.dornerix.jembe.android;

public interface UIThreadExecutable {
	public void execute(JembeActivity view);
}
