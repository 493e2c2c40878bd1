package jeus.lpq.common.util;

import jeus.lpq.common.LPQException;
import jeus.util.ErrorMsgManager;

/**
 * The factory class to create exceptions of {@link LPQException}
 */
public final class LPQExceptionFactory {

	/**
	 * Create exception with message
	 * @param message error message
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(String message) {
		return new LPQException(message);
	}

	/**
	 * Create exception with message and cause
	 * @param message error message
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(String message, Throwable cause) {
		return new LPQException(message, cause);
	}

	/**
	 * Create exception cause with error message.
	 * Error message is derived by error code without parameter
	 * @param errCode error message id
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode) {
		// Both nulls bind to the Object[] overload, the most specific one, so the message is
		// looked up without parameters and no cause is set.
		return createLPQException(errCode, null, null);
	}

	/**
	 * Create exception cause with error message and cause
	 * Error message is derived by error code without parameter
	 * @param errCode error message id
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Throwable cause) {
		// The null binds to the Object[] overload, so no message parameters are used and only the
		// cause is attached.
		return createLPQException(errCode, null, cause);
	}

	/**
	 * Create exception cause with error message.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param param parameter for error message
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object param) {
		// Even a null param is wrapped, so the array is never null and the parameterised lookup
		// runs with a single null parameter.
		return createLPQException(errCode, new Object[] { param }, null);
	}
	
	/**
	 * Create exception cause with error message and cause
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param param parameter for error message
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object param, Throwable cause) {
		return createLPQException(errCode, new Object[] { param }, cause);
	}

	/**
	 * Create exception cause with error message.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param p1 the first parameter for error message
	 * @param p2 the second parameter for error message
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object p1, Object p2) {
		// A second argument whose static type is Throwable selects the (errCode, param, cause)
		// overload instead, so it becomes the cause and not a message parameter.
		return createLPQException(errCode, new Object[] { p1, p2 }, null);
	}

	/**
	 * Create exception cause with error message and cause.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param p1 the first parameter for error message
	 * @param p2 the second parameter for error message
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object p1, Object p2, Throwable cause) {
		return createLPQException(errCode, new Object[] { p1, p2 }, cause);
	}

	/**
	 * Create exception cause with error message.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param p1 the first parameter for error message
	 * @param p2 the second parameter for error message
	 * @param p3 the third parameter for error message
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object p1, Object p2, Object p3) {
		return createLPQException(errCode, new Object[] { p1, p2, p3 }, null);
	}

	/**
	 * Create exception cause with error message and cause.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param p1 the first parameter for error message
	 * @param p2 the second parameter for error message
	 * @param p3 the third parameter for error message
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object p1, Object p2, Object p3, Throwable cause) {
		return createLPQException(errCode, new Object[] { p1, p2, p3 }, cause);
	}

	/**
	 * Create exception cause with error message and cause.
	 * Error message is derived by error code with parameter
	 * @param errCode error message id
	 * @param param parameter for error message
	 * @param cause cause exception
	 * @return an instance of {@link LPQException}
	 */
	public static LPQException createLPQException(int errCode, Object[] param, Throwable cause) {
		// Only a null array selects the lookup without parameters; an empty array still goes
		// through the parameterised one, with elements passed in the order given.
		String reason = param == null ? ErrorMsgManager.getLocalizedString(errCode) : ErrorMsgManager
				.getLocalizedString(errCode, param);
		// A null cause picks the one-argument constructor, so the exception carries no cause at
		// all.
		if (cause == null)
			return new LPQException(reason);
		else
			return new LPQException(reason, cause);
	}
}
