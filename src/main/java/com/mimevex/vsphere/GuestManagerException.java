/*
 * Checked exception that carries only a message string.
 */
package com.mimevex.vsphere;

class GuestManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public GuestManagerException(final String message) {
        super(message);
    }
}
