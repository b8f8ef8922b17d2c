package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: one that has already ended, with a result or an exception.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The result, or the task's exception thrown as the given type (other types come wrapped).
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) {
            return result;
        }
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        throw new IllegalStateException(exception);
    }
}
