package jeus.lpq.common.util;

import java.util.concurrent.atomic.AtomicReference;

import jeus.lpq.common.LPQException;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.lpq.common.util.log.JeusMessage_LPQ_Exception;
import jeus.util.logging.JeusLogger;

/**
 * Management abstraction of life cycle.
 * The life cycle moves through the states defined in {@link State}.
 */
public abstract class LifeCycle {

	private static final JeusLogger logger = JeusLogger.getLogger(LifeCycle.class);

	/**
	 * States of life cycle
	 */
	public enum State {
		/**
		 * Any failed transition ends here. initialize() ignores a FAILED life cycle, so the way
		 * back is shutdown() followed by initialize().
		 */
		FAILED,
		SHUTDOWN,
		INITIALIZING,
		INITIALIZED,
		STARTING,
		STARTED,
		SHUTTING_DOWN
	}

	/**
	 * Current life cycle state
	 */
	private AtomicReference<State> state = new AtomicReference<State>(State.SHUTDOWN);

	/**
	 * Initialize internals
	 *
	 * @throws Throwable
	 *             If initialization is explicitly or implicitly failed.
	 */

	public void initialize() throws Throwable {
		// only a shut-down life cycle can be initialized, and only one caller moves it from SHUTDOWN
		if (!state.compareAndSet(State.SHUTDOWN, State.INITIALIZING)) {
			// Any other state, including FAILED, SHUTTING_DOWN or a running one, makes this a silent
			// no-op, as does a concurrent initialize().
			return;
		}
		try {
			// do initialize internals
			internalInitialize();
			// initialization is successfully
			// log message if not failed
			if (logger.isLoggable(JeusMessage_LPQ._1_LEVEL))
				logger.log(JeusMessage_LPQ._1_LEVEL, JeusMessage_LPQ._1, getClass().getSimpleName());
			// A failed compare-and-set throws LPQException inside the try, so it is caught below
			// and the state still ends as FAILED.
			commitState(State.INITIALIZING, State.INITIALIZED);
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_LPQ._2_LEVEL))
				logger.log(JeusMessage_LPQ._2_LEVEL, JeusMessage_LPQ._2, getClass().getSimpleName(), this.toString(), t);
			// initialization is failed
			// set state to failed
			state.set(State.FAILED);
			// The original Throwable is rethrown unchanged after the state is marked FAILED.
			throw t;
		}
	}

	/**
	 * Do internal initialization.
	 * 
	 * @throws Throwable
	 *             failed to do initialize
	 */
	protected abstract void internalInitialize() throws Throwable;

	/**
	 * Start internals. The life cycle is assumed as active state.
	 *
	 * @throws Throwable
	 *             If starting is failed.
	 */
	public void start() throws Throwable {
		// Outside the try block: calling start() in any state but INITIALIZED throws LPQException
		// and leaves the state as it was instead of marking it FAILED.
		commitState(State.INITIALIZED, State.STARTING);
		try {
			// do start internals
			internalStart();
			// starting are successfully
			// log message if not failed
			if (logger.isLoggable(JeusMessage_LPQ._3_LEVEL))
				logger.log(JeusMessage_LPQ._3_LEVEL, JeusMessage_LPQ._3, getClass().getSimpleName());
			commitState(State.STARTING, State.STARTED);
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_LPQ._4_LEVEL))
				logger.log(JeusMessage_LPQ._4_LEVEL, JeusMessage_LPQ._4, getClass().getSimpleName(), this.toString(), t);
			// starting is failed
			// set state to failed
			state.set(State.FAILED);
			throw t;
		}
	}

	/**
	 * Do internal starting.
	 * 
	 * @throws Throwable
	 *             Failed to do start
	 */
	protected abstract void internalStart() throws Throwable;

	/**
	 * Shutdown internals. The life cycle is not assumed as active state.
	 *
	 * @throws Throwable
	 *             If shutdown is failed.
	 */

	public void shutdown() throws Throwable {
		// Runs from every state except SHUTDOWN and SHUTTING_DOWN, including FAILED, INITIALIZING
		// and STARTING. SHUTTING_DOWN is written by compare-and-set, so of two concurrent calls
		// only one runs the shutdown internals.
		State current;
		do {
			current = state.get();
			// 이미 shutdown된 상태
			if (current == State.SHUTDOWN || current == State.SHUTTING_DOWN) {
				return;
			}
		} while (!state.compareAndSet(current, State.SHUTTING_DOWN));
		try {
			// do shutdown internals
			internalShutdown();
			// shutdown are successfully
			// log message if not failed
			if (logger.isLoggable(JeusMessage_LPQ._5_LEVEL))
				logger.log(JeusMessage_LPQ._5_LEVEL, JeusMessage_LPQ._5, getClass().getSimpleName());
			// If the state moved away from SHUTTING_DOWN meanwhile, this throws and the catch
			// below marks the life cycle FAILED.
			commitState(State.SHUTTING_DOWN, State.SHUTDOWN);
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_LPQ._6_LEVEL))
				logger.log(JeusMessage_LPQ._6_LEVEL, JeusMessage_LPQ._6, getClass().getSimpleName(), this.toString(), t);
			// shutdown is failed
			// set state to failed
			state.set(State.FAILED);
			throw t;
		}
	}


	/**
	 * Do internal shutdown.
	 * 
	 * @throws Throwable
	 *             Failed to do shutdwon
	 */
	protected abstract void internalShutdown() throws Throwable;

	/**
	 * Attempts to commit new state to this lifecycle only if it is current
	 * state. This method guarantees that the state is set atomically.
	 * 
	 * @param expected
	 *            expected state
	 * @param update
	 *            new state will be committed
	 * @throws LPQException
	 *             If there is no any lifecycle's current state has same value
	 *             with expected
	 */
	private void commitState(State expected, State update) throws LPQException {
		if (!state.compareAndSet(expected, update)) {
			// The third argument is the AtomicReference itself; its toString() prints the value
			// current when the message is built, which may differ from the one the compare-and-set
			// saw.
			throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), expected, state);
		}
	}

	/**
	 * Check the life cycle can be started
	 * 
	 * @return The life cycle state is {@link State#INITIALIZED}
	 */
	public boolean isReady() {
		return state.get().equals(State.INITIALIZED);
	}

	/**
	 * Check the life cycle ready and running.
	 * 
	 * @return The life cycle state is {@link State#STARTED}
	 */
	public boolean isRunning() {
		return state.get().equals(State.STARTED);
	}

	/**
	 * Check the life cycle already shutdown or not. This method is designed
	 * specially to verify life cycle whether it can no more be started.
	 * 
	 * @return The life cycle state is {@link State#SHUTDOWN} or {@link State#SHUTTING_DOWN}
	 */
	public boolean isShutdown() {
		// Counting SHUTTING_DOWN as shut down makes a second shutdown() during a running one
		// return at once.
		return state.get().equals(State.SHUTTING_DOWN) || state.get().equals(State.SHUTDOWN);
	}

	/**
	 * Check current state of life cycle is equal to expected
	 * 
	 * @param expected
	 *            expected state
	 * @throws LPQException
	 *             If there is no any lifecycle's current state has same value
	 *             with expected
	 */
	protected void checkState(State expected) throws LPQException {
		if (!state.get().equals(expected)) {
			throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), expected, state);
		}
	}

	/**
	 * Check current state of life cycle can be whether one of expected or not.
	 * 
	 * @param expected
	 *            expected state values
	 * @throws LPQException
	 *             If there is no any lifecycle's current state has same value
	 *             with expected
	 */
	protected void checkState(State[] expected) throws LPQException {
		// An empty array matches nothing and always throws.
		for (State e : expected) {
			if (e == state.get()) {
				return;
			}
		}
		throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), expected, state);
	}
}
