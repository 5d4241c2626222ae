/*
 * Represents an outcome as either a success carrying a value or a failure carrying an error. The
 * two factory methods are the only way to build one, and each fills just its own field.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * The outcome of a session-manager operation: a value on success, an error on failure.
 */
public final class OperationResult<T, E> {

    private final boolean success;
    private final T value;
    private final E error;

    /**
     * Private, so the flag cannot disagree with which field the factories fill.
     */
    private OperationResult(final boolean success, final T value, final E error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T, E> OperationResult<T, E> success(final T value) {
        return new OperationResult<>(true, value, null);
    }

    public static <T, E> OperationResult<T, E> failure(final E error) {
        return new OperationResult<>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    /**
     * Empty both on failure and on a success built with a null value, so use isSuccess, not
     * getValue, to tell the outcome.
     */
    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }

    public Optional<E> getError() {
        return Optional.ofNullable(error);
    }
}
