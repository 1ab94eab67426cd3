package com.jalsator.diamant.managers;

import com.jalsator.diamant.exceptions.InitializationException;

/**
 * All Manager classes must extend this class,
 * providing the standard functionality for initializing and closing.
 *
 */
public abstract class Manager {

    /**
     * Initializes different parameters of current manager.
     * @throws InitializationException if any error occurs during initialization
     */
    public abstract void initialize() throws InitializationException;

    /**
     * Closes current manager.
     */
    public abstract void close();
}
