package de.pelrivo.webapp.library.interfaces.billing;

/**
 * In-app billing.
 */
public interface BillingInterface {
}
