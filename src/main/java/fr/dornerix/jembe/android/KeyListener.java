package fr.dornerix.jembe.android;

/**
 * 
 * A generic interface for listener that will handle key press.
 * 
 */
public interface KeyListener {

    /**
     * Handle the key press.
     * 
     * @param keyCode
     *            The key code of the key that have been pressed.
     * @param repeatCount
     *            How many times the key has been pressed.
     * @return True if the key have been process, false otherwise.
     */
    public boolean exec(final int keyCode, final int repeatCount);

    /**
     * Return the priority of this key listener.
     * 
     * @return The priority of this listener.
     */
    public int getPriority();
}
