package fr.dornerix.jembe.android;

/**
 * 
 * A generic interface for listener that will handle key press.
 * 
 */
public abstract interface KeyListener {

    /**
     * Handle the key press.
     * 
     * @param keyCode
     *            The key code of the key that have been pressed.
     * @param event The event related to the key press
     * @return True if the key have been process, false otherwise.
     */
    public abstract boolean exec(final int keyCode, final int event);

    /**
     * Return the priority of this key listener.
     * 
     * @return The priority of this listener.
     */
    public int getPriority();
}
