package de.pelrivo.webapp.library.utils;

/**
 * App-specific UI parts; an app that needs none returns null from getUiHelperInternal.
 */
public class UIHelper {
}
