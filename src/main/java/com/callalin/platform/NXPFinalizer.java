package com.callalin.platform;

/**
 * Resets what a singleton holds when finalize() is called.
 */
public abstract class NXPFinalizer {

    /**
     * Redeclared abstract, so each subclass must write its own reset.
     */
    @Override
    public abstract void finalize();
}
