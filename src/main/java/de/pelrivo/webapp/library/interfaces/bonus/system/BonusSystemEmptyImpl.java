package de.pelrivo.webapp.library.interfaces.bonus.system;

/**
 * No-op implementation of BonusSystem
 */
public class BonusSystemEmptyImpl implements BonusSystem {
}
