package com.callalin.core.android;

/**
 * Loaded by name when the SDK Application attaches; it has no members yet.
 */
public class NXPActivityLifecycleCallbackManager {
}
