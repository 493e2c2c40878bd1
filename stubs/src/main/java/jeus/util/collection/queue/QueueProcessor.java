/*
 * Stand-in for the platform's queue processor: the callbacks of an ExecutableQueue run.
 */
package jeus.util.collection.queue;

public interface QueueProcessor<M> {
    boolean prepareExecution();

    boolean preProcess(M message);

    boolean process(M message) throws Exception;

    /**
     * The result is 0 when process returned true, 1 when it returned false, 2 when it threw an
     * Exception and 3 for any other Throwable.
     */
    boolean postProcess(M message, int result);

    void onException(M message, Exception e);

    void onFail(M message, Throwable t);

    void executionEnded();
}
