/*
 * Push states; OPEN is the only value declared.
 */
package com.pelrivo.breakingpush.console;

public enum PushState {
    OPEN
}
