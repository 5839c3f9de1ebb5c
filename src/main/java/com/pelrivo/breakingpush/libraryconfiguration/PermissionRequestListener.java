package com.pelrivo.breakingpush.libraryconfiguration;

/**
 * Set by the application to be asked for runtime permissions. The library currently requests none.
 */
public interface PermissionRequestListener {
}
