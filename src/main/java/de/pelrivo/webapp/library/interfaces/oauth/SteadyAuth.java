package de.pelrivo.webapp.library.interfaces.oauth;

/**
 * Steady sign-in.
 */
public interface SteadyAuth {
}
