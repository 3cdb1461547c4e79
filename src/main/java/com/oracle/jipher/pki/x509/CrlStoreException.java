package com.oracle.jipher.pki.x509;

/**
 * A checked exception that is thrown in situations where methods in the
 * {@code CrlFileStore} class cannot complete their operation.
 *
 * This exception can also wrap exceptions that are thrown by the called methods.
 */
public class CrlStoreException extends Exception {

    /**
     * An exception with a provided description
     *
     * @param msg the description of the event that triggered the exception
     */
    public CrlStoreException(String msg) {
        // Used when there is no underlying cause, for example a store path that is not a
        // directory.
        super(msg);
    }

    /**
     * An exception with a provided description and original exception that
     * caused or partially caused it.
     *
     * @param msg the description of the event that caused or predicted the exception
     * @param t the originating {@code Throwable} instance.
     */
    public CrlStoreException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * An exception whose details are derived from the provided {@code Throwable}
     * instance, which may be the cause of this exception (maybe wrapped in
     * another exception).
     *
     * @param t the originating {@code Throwable} instance.
     */
    public CrlStoreException(Throwable t) {
        // The message becomes t.toString(), or null when t is null, following
        // Throwable(Throwable).
        super(t);

    }
}
