package de.pelrivo.webapp.library.interfaces.bonus.system;

/**
 * Bonus system.
 */
public interface BonusSystem {
}
