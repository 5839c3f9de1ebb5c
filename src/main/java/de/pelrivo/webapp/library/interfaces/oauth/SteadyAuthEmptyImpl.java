package de.pelrivo.webapp.library.interfaces.oauth;

/**
 * No-op implementation of SteadyAuth
 */
public class SteadyAuthEmptyImpl implements SteadyAuth {
}
