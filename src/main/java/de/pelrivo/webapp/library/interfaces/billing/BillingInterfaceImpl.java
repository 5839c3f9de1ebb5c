package de.pelrivo.webapp.library.interfaces.billing;

/**
 * No-op implementation of BillingInterface: no billing service is part of this product, so nothing
 * is ever bought and the app counts as unpaid.
 */
public class BillingInterfaceImpl implements BillingInterface {
}
