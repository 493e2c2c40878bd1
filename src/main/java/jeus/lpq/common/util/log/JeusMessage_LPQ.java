/*
 * Catalog of log messages for the LPQ module. Each message number N has three fields: a public
 * static int id _N, a java.util.logging Level _N_LEVEL and a format text _N_MSG whose {0}, {1}
 * slots are filled from call arguments. LifeCycle is the shown caller: it first tests
 * logger.isLoggable(_N_LEVEL) and only then logs the id _N with its arguments, so the level
 * decides whether a message is produced at all. The ids carry no initializer here; the static
 * block at the end hands the whole class to ErrorMsgManager.init when the class is first loaded.
 */
package jeus.lpq.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * The entries are grouped by thousands, judging by their texts: below 1000 the life-cycle events,
 * 1001 to 1038 queueing, forwarding, reconnection and agent registration, 2001 to 2010 the message
 * store, and 3001 to 3005 agent handling in the manager.
 */
public class JeusMessage_LPQ extends JeusMessage {
    public final static String moduleName = "LPQ";
    /**
     * The id is neither final nor initialized, so it reads 0 until assigned; LifeCycle.initialize
     * logs it with getClass().getSimpleName() as {0} once internalInitialize returns normally.
     */
    public static int _1;
    /**
     * All six life-cycle entries are FINE, so LifeCycle's isLoggable guard drops them unless the
     * logger is set to FINE or finer.
     */
    public final static Level _1_LEVEL = Level.FINE;
    public final static String _1_MSG = "{0} is initialized.";
    /**
     * On the failure path LifeCycle passes the simple name, this.toString() and the Throwable, but
     * the text only has a {0} slot, which takes the simple name.
     */
    public static int _2;
    public final static Level _2_LEVEL = Level.FINE;
    public final static String _2_MSG = "{0} failed to initialize caused by following exception.";
    /**
     * Logged by LifeCycle.start after internalStart succeeds and before the state moves from
     * STARTING to STARTED.
     */
    public static int _3;
    public final static Level _3_LEVEL = Level.FINE;
    public final static String _3_MSG = "{0} is started.";
    /**
     * The start-failure counterpart of _2, logged before the state is forced to FAILED and the
     * Throwable rethrown.
     */
    public static int _4;
    public final static Level _4_LEVEL = Level.FINE;
    public final static String _4_MSG = "{0} failed to start caused by following exception.";
    /**
     * Logged by LifeCycle.shutdown after internalShutdown succeeds, before the SHUTTING_DOWN to
     * SHUTDOWN commit.
     */
    public static int _5;
    public final static Level _5_LEVEL = Level.FINE;
    public final static String _5_MSG = "{0} is shut-down.";
    /**
     * The shutdown-failure counterpart, logged before the state is set to FAILED.
     */
    public static int _6;
    public final static Level _6_LEVEL = Level.FINE;
    public final static String _6_MSG = "{0} failed to shut-down caused by following exception.";

    /**
     * The text has two slots: {0} is the message and {1} where it arrives.
     */
    public static int _1001;
    public final static Level _1001_LEVEL = Level.FINE;
    public final static String _1001_MSG = "Message[{0}] is incoming to {1}";
    public static int _1002;
    public final static Level _1002_LEVEL = Level.FINE;
    public final static String _1002_MSG = "Message[{0}] is stored.";
    public static int _1003;
    public final static Level _1003_LEVEL = Level.FINE;
    public final static String _1003_MSG = "Message[{0}] is enqueued.";
    public static int _1004;
    public final static Level _1004_LEVEL = Level.FINE;
    public final static String _1004_MSG = "Attempting to dispatch message {0}.";
    public static int _1005;
    public final static Level _1005_LEVEL = Level.FINE;
    public final static String _1005_MSG = "Message[{0}] is completed.";
    public static int _1006;
    /**
     * SEVERE, so this entry passes the usual default INFO threshold, unlike the FINE tracing
     * around it.
     */
    public final static Level _1006_LEVEL = Level.SEVERE;
    public final static String _1006_MSG = "Connection of {0} is lost. Start to try to reconnect.";
    public static int _1007;
    public final static Level _1007_LEVEL = Level.FINE;
    public final static String _1007_MSG = "Attempting to reconnect the connection through {0}.";
    public static int _1008;
    public final static Level _1008_LEVEL = Level.WARNING;
    /**
     * {0} is the attempt count and {1} the delay, so arguments 3 and 5000 give "Failed to 3th
     * reconnect. Next attempt will be started after 5000ms".
     */
    public final static String _1008_MSG = "Failed to {0}th reconnect. Next attempt will be started after {1}ms";
    public static int _1009;
    public final static Level _1009_LEVEL = Level.FINE;
    /**
     * Three slots: {0} the event type, {1} the message, {2} the target.
     */
    public final static String _1009_MSG = "The LPQ event[type={0}, message={1}] occurred to {2}.";
    public static int _1010;
    public final static Level _1010_LEVEL = Level.FINE;
    public final static String _1010_MSG = "Waiting {0} ms for re-forwarding message {1}.";
    public static int _1011;
    public final static Level _1011_LEVEL = Level.FINE;
    public final static String _1011_MSG = "Pre-processing to dispatch message {0}.";
    public static int _1012;
    public final static Level _1012_LEVEL = Level.FINE;
    public final static String _1012_MSG = "Processing to dispatch message {0}.";
    public static int _1013;
    public final static Level _1013_LEVEL = Level.FINE;
    /**
     * {1} is the result of processing that message, reported in the same line as the message {0}.
     */
    public final static String _1013_MSG = "Post-processing to dispatch message {0}. Result of processing is {1}.";
    public static int _1014;
    public final static Level _1014_LEVEL = Level.FINE;
    public final static String _1014_MSG = "Recovering message {0} for retry.";
    public static int _1015;
    public final static Level _1015_LEVEL = Level.SEVERE;
    public final static String _1015_MSG = "Failed to dispatch message {0}, caused by following exception.";
    public static int _1016;
    public final static Level _1016_LEVEL = Level.SEVERE;
    public final static String _1016_MSG = "Failed to processing message {0}, caused by following error.";
    public static int _1017;
    public final static Level _1017_LEVEL = Level.FINE;
    public final static String _1017_MSG = "Prepared to execute message queue in {0}.";
    public static int _1018;
    public final static Level _1018_LEVEL = Level.FINE;
    /**
     * {1} is the number of messages left in the queue when execution ends in {0}.
     */
    public final static String _1018_MSG = "Executing of message queue is ended in {0}. {1} messages are remaining in queue.";
    public static int _1019;
    /**
     * Suspend and resume of forwarding are logged at INFO, so they show at a coarser logger
     * setting than the FINE dispatch steps.
     */
    public final static Level _1019_LEVEL = Level.INFO;
    public final static String _1019_MSG = "Forwarding in {0} is suspended.";
    public static int _1020;
    public final static Level _1020_LEVEL = Level.INFO;
    public final static String _1020_MSG = "Forwarding in {0} is resumed.";
    public static int _1021;
    public final static Level _1021_LEVEL = Level.SEVERE;
    public final static String _1021_MSG = "Removing invalid message {0}.";
    public static int _1022;
    public final static Level _1022_LEVEL = Level.INFO;
    public final static String _1022_MSG = "Connection is recovered. Restarting dispatch process.";
    public static int _1023;
    public final static Level _1023_LEVEL = Level.INFO;
    public final static String _1023_MSG = "Failed reconnection caused by following exception.";
    public static int _1024;
    public final static Level _1024_LEVEL = Level.FINE;
    public final static String _1024_MSG = "Executing message queue.";
    public static int _1025;
    public final static Level _1025_LEVEL = Level.FINE;
    public final static String _1025_MSG = "Waiting for execution of {0} messages is done.";
    public static int _1026;
    public final static Level _1026_LEVEL = Level.SEVERE;
    public final static String _1026_MSG = "Failed to prepare to execute message queue in {0}. The connection is not available.";
    public static int _1027;
    public final static Level _1027_LEVEL = Level.FINE;
    public final static String _1027_MSG = "Reconnecting is already executed in other thread. Reconnecting in {0} will be stopped.";
    public static int _1028;
    public final static Level _1028_LEVEL = Level.FINE;
    public final static String _1028_MSG = "Attempt to reconnect at once in {0}.";
    public static int _1029;
    public final static Level _1029_LEVEL = Level.FINE;
    /**
     * {1} is the try limit that was exceeded while reconnecting in {0}.
     */
    public final static String _1029_MSG = "Failed to reconnect in {0}: reconnect try limit over ({1}).";
    public static int _1030;
    public final static Level _1030_LEVEL = Level.FINE;
    /**
     * This entry and _1031 cover a direct forwarding attempt made before storing and enqueuing;
     * going by their texts, the message is stored and enqueued when the attempt fails.
     */
    public final static String _1030_MSG = "Attempt forwarding message {0} before store and enqueue.";
    public static int _1031;
    public final static Level _1031_LEVEL = Level.FINE;
    public final static String _1031_MSG = "Failed to attempt forwarding message {0}. The message will be stored and enqueued.";
    public static int _1032;
    /**
     * FINEST with {1} the reference count, paired with _1034 for registration, so the counting
     * trace only appears at the finest logger setting.
     */
    public final static Level _1032_LEVEL = Level.FINEST;
    public final static String _1032_MSG = "LPQ Agent {0} is unregistered from manager[Reference count={1}].";
    public static int _1033;
    public final static Level _1033_LEVEL = Level.FINE;
    public final static String _1033_MSG = "LPQ Agent {0} is not used any more. The agent will be shutdown.";
    public static int _1034;
    public final static Level _1034_LEVEL = Level.FINEST;
    public final static String _1034_MSG = "LPQ Agent {0} is registered to manager[Reference count={1}].";
    public static int _1035;
    public final static Level _1035_LEVEL = Level.SEVERE;
    /**
     * SEVERE, and its text expects a following exception, as do _1036 and the store and manager
     * failure entries.
     */
    public final static String _1035_MSG = "Failed to register LPQ Agent {0} to manager[Reference count={1}]. Caused by following exception.";
    public static int _1036;
    public final static Level _1036_LEVEL = Level.SEVERE;
    public final static String _1036_MSG = "Failed to shut down LPQ Agent {0} caused by following exception.";
    public static int _1037;
    public final static Level _1037_LEVEL = Level.FINE;
    public final static String _1037_MSG = "LPQ Agent {0} is shutdown forcibly.";
    public static int _1038;
    public final static Level _1038_LEVEL = Level.FINE;
    public final static String _1038_MSG = "The LPQ Server Agent {0} is created in the server {1}.";

    public static int _2001;
    public final static Level _2001_LEVEL = Level.FINE;
    /**
     * The store group: {0} is the store and, in this entry only, {1} is what creates it.
     */
    public final static String _2001_MSG = "Creating LPQ store {0} by {1}";
    public static int _2002;
    public final static Level _2002_LEVEL = Level.FINE;
    public final static String _2002_MSG = "Initializing LPQ store {0}";
    public static int _2003;
    public final static Level _2003_LEVEL = Level.FINE;
    public final static String _2003_MSG = "Starting LPQ store {0}";
    public static int _2004;
    public final static Level _2004_LEVEL = Level.FINE;
    public final static String _2004_MSG = "Shutting down LPQ store{0}";
    public static int _2005;
    public final static Level _2005_LEVEL = Level.FINE;
    public final static String _2005_MSG = "Recovering message from store : {0}";
    public static int _2006;
    public final static Level _2006_LEVEL = Level.SEVERE;
    /**
     * Each store failure entry (_2006, _2008, _2010) follows the FINE entry for the same operation
     * and is raised to SEVERE.
     */
    public final static String _2006_MSG = "Failed to recovering message {0} caused by following exception.";
    public static int _2007;
    public final static Level _2007_LEVEL = Level.FINE;
    public final static String _2007_MSG = "Message {0} is inserting into store.";
    public static int _2008;
    public final static Level _2008_LEVEL = Level.SEVERE;
    public final static String _2008_MSG = "Failed to inserting message {0} caused by following exception.";
    public static int _2009;
    public final static Level _2009_LEVEL = Level.FINE;
    public final static String _2009_MSG = "Message {0} is deleting from store.";
    public static int _2010;
    public final static Level _2010_LEVEL = Level.SEVERE;
    public final static String _2010_MSG = "Failed to deleting message {0} caused by following exception.";

    public static int _3001;
    public final static Level _3001_LEVEL = Level.FINE;
    /**
     * Manager-side agent entries: {0} is the agent inside brackets.
     */
    public final static String _3001_MSG = "LPQ Agent [{0}] is registered.";
    public static int _3002;
    public final static Level _3002_LEVEL = Level.FINE;
    public final static String _3002_MSG = "LPQ Agent [{0}] is unregistered.";
    public static int _3003;
    public final static Level _3003_LEVEL = Level.SEVERE;
    /**
     * Failure to unregister still leads to removal from the manager, as the text states; _3005
     * says the same for a failed shutdown.
     */
    public final static String _3003_MSG = "Failed to unregister LPQ Agent [{0}] caused by following exception. The agent will be removed from LPQ Manager.";
    public static int _3004;
    public final static Level _3004_LEVEL = Level.FINE;
    public final static String _3004_MSG = "LPQ Agent [{0}] is shutdown.";
    public static int _3005;
    public final static Level _3005_LEVEL = Level.SEVERE;
    public final static String _3005_MSG = "Failed to shutdown LPQ Agent [{0}] caused by following exception. The agent will be removed from LPQ Manager.";

    static {
        ErrorMsgManager.init(JeusMessage_LPQ.class);
    }

}
