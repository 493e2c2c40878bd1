/*
 * Catalog of exception message texts for the LPQ module: each public static int id _N pairs with a
 * format text _N_MSG and carries no log level. LPQExceptionFactory turns an id and its parameters
 * into the exception text through ErrorMsgManager.getLocalizedString, and LifeCycle raises _1 when
 * a state check or transition fails. The static block registers the class with ErrorMsgManager on
 * first load.
 */
package jeus.lpq.common.util.log;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_LPQ_Exception extends JeusMessage{
	public final static String moduleName = "LPQExceptions";
	public static int _1;
	/**
	 * In LifeCycle, {0} is this.toString(), {1} the expected state, or the State array from
	 * checkState(State[]), and {2} the AtomicReference holding the current state; start() on a
	 * FAILED life cycle fills {1} with INITIALIZED.
	 */
	public final static String _1_MSG = "{0}'s expected state is '{1}', but {2}";
	
	public static int _1001;
	public final static String _1001_MSG = "Failed prepare {0} because LPQForwarder is required.";
	public static int _1002;
	public final static String _1002_MSG = "Failed prepare {0} because LPQSerializer is required";
	public static int _1003;
	public final static String _1003_MSG = "Failed to store message[{0}]";
	public static int _1004;
	public final static String _1004_MSG = "Unable to dispatch message{0}, because forwarder is not set.";
	public static int _1005;
	public final static String _1005_MSG = "{0} is already shut down or shutting down.";
	public static int _1006;
	public final static String _1006_MSG = "Unable to enqueue message{0}, because message queue is full(queue size:{1})";
	public static int _1007;
	public final static String _1007_MSG = "The message{0} is already expired.";
	public static int _1008;
	public final static String _1008_MSG = "Forwarding message {0} is failed.";
	public static int _1009;
	public final static String _1009_MSG = "Failed to create agent {0} caused by following exception.";
	
	public static int _2001;
	public final static String _2001_MSG = "Invalid magic number {0} during recovering message {1}";

	public static int _3001;
	public final static String _3001_MSG = "Invalid agent name : {0}";
	static {
		ErrorMsgManager.init(JeusMessage_LPQ_Exception.class);
	}
}
