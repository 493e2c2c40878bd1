package jeus.lpq.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import jeus.lpq.common.util.LPQExceptionFactory;
import jeus.lpq.common.util.log.JeusMessage_LPQ;
import jeus.lpq.common.util.log.JeusMessage_LPQ_Exception;
import jeus.lpq.spi.LPQDispatcher;
import jeus.lpq.spi.LPQSerializer;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.finder.FactoryFinder;
import jeus.util.logging.JeusLogger;

/**
 * This is the main class of LPQ.
 */
public class LPQManager {
    protected static final JeusLogger logger = JeusLogger.getLogger(LPQManager.class);
    protected static volatile LPQManager instance = null;
    private static final Object getLock = new Object();

    // These variables are used for LPQ internal thread pool
    private ManagedThreadPool threadPool;
    private static final String THREAD_POOL_NAME = "LPQ-INTERNAL";
    /**
     * Read once at class load, with defaults of 1 and 50. A non-numeric value makes parseInt throw
     * during class initialisation.
     */
    private static final int DEFAULT_MIN_THREAD;
    private static final int DEFAULT_MAX_THREAD;
    static {
        DEFAULT_MIN_THREAD = Integer.parseInt(System.getProperty("jeus.lpq.min-thread","1"));
        DEFAULT_MAX_THREAD = Integer.parseInt(System.getProperty("jeus.lpq.max-thread","50"));
    }

    /**
     * Maps an LPQ name to its agent. register and removeAgent lock on this map; the lookups of
     * unregister, enqueue and isRegistered read it without the lock.
     */
    protected final ConcurrentHashMap<String, LPQAgent> agentMap;

    /**
     * Get the LPQManager instance.
     *
     * @return the LPQManager instance
     */
    public static LPQManager getInstance() {
        // Creates the base manager, not the server one. If this runs first, createServerInstance
        // later reuses it and fails in checkIfInServer.
        if (instance == null) {
            synchronized (getLock) {
                if (instance == null) {
                    instance = new LPQManager();
                }
            }
        }
        return instance;
    }

    /**
     * Create the server instance of LPQManager.
     *
     * @return the server instance of LPQManager.
     */
    public static LPQManager createServerInstance() {
        if (instance == null) {
            synchronized (getLock) {
                if (instance == null) {
                    try {
                        // The server subclass is looked up under the key "server". Runtime
                        // exceptions are rethrown as they are; checked ones are wrapped.
                        FactoryFinder finder = new FactoryFinder("META-INF/services/jeus/lpq/manager/");
                        instance = (LPQManager) finder.newInstance(
                                "server");
                    } catch (Exception e) {
                        if (e instanceof RuntimeException)
                            throw (RuntimeException) e;
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // This runs even when an instance already existed. The base class always throws here.
        instance.checkIfInServer();
        return instance;
    }

    /**
     * Each instance creates its own "LPQ-INTERNAL" pool, which getExecutor returns.
     */
    protected LPQManager() {
        agentMap = new ConcurrentHashMap<String, LPQAgent>();
        // Create managed-thread-pool for internal use.
        threadPool = ManagedThreadPoolFactory.createManagedThreadPool(THREAD_POOL_NAME, DEFAULT_MIN_THREAD, DEFAULT_MAX_THREAD);
    }

    private void checkName(String name) throws LPQException {
        // Null and empty names are rejected, but a whitespace-only name passes.
        if(name == null || name.isEmpty())
            throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._3001, name);
    }

    /**
     * Register the LPQ through LPQConfig, LPQDispatcher and LPQSerializer.
     * Until this LPQ is stopped, the LPQ can be used by the name given as parameter name.
     *
     * @param name the LPQ name
     * @param config LPQConfig
     * @param dispatcher LPQDispatcher
     * @param serializer LPQSerializer
     * @param <T> the message type in this LPQ
     * @return LPQAgent to which caller can enqueue messages through appropriate Dispatcher and Serializer.
     * @throws LPQException if error occurs during register the LPQ
     */
    public <T> LPQAgent<T> register(String name, LPQConfig config,
            LPQDispatcher<T> dispatcher, LPQSerializer<T> serializer) throws LPQException {

        this.checkName(name);

        synchronized (agentMap) {
            // Create LPQAgent
            LPQAgent<T> agent = agentMap.get(name);
            // An existing agent with this name is reused, and the config and dispatcher of this
            // call are ignored. The serializer is still registered.
            if(agent == null) {
                agent = new LPQAgent<T>(name, config, dispatcher);
                agentMap.put(name, agent);
            }

            // Register to manager
            try {
                agent.registerToManger(serializer);
                if (logger.isLoggable(JeusMessage_LPQ._3001_LEVEL)) {
                    logger.log(JeusMessage_LPQ._3001_LEVEL, JeusMessage_LPQ._3001, name);
                }
            } catch (Throwable th) {
                // Any Throwable, including Errors, becomes an LPQException. The failed agent leaves
                // the map, so the name can be registered again.
                agentMap.remove(name);
                throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1009, name, th);
            }

            return agent;
        }
    }

    /**
     * Unregister the LPQ.
     *
     * @param name the LPQ name to be unregistered
     * @throws LPQException if error occurs during unregister the LPQ
     */
    public void unregister(String name) throws LPQException {
        this.checkName(name);

        // The agent is not removed from the map here. removeAgent does that once the agent is shut
        // down.
        LPQAgent agent = agentMap.get(name);
        if(agent != null) {
            agent.unregisterFromManager();
            if(logger.isLoggable(JeusMessage_LPQ._3002_LEVEL)) {
                logger.log(JeusMessage_LPQ._3002_LEVEL, JeusMessage_LPQ._3002, name);
            }
        }
    }

    public void removeAgent(String name) {
        synchronized (agentMap) {
            // Only agents that report isShutdown are removed; a running agent stays.
            if(agentMap.containsKey(name) && agentMap.get(name).isShutdown())
                agentMap.remove(name);
        }
    }

    public void stopAllAgent() {
        // Always throws in the base manager.
        throw new UnsupportedOperationException("LPQ Manager for client does not support stopping all agent forcibly");
    }

    /**
     * Return whether LPQ Manager is in server or not.
     *
     * @return whether LPQ Manager is in server or not.
     */
    public boolean isInServer() {
        // The base manager always answers false.
        return false;
    }

    protected void checkIfInServer() {
        throw new IllegalStateException("LPQ Manager is not for Server.");
    }

    public <T> void enqueue(String name, T msg) throws LPQException {
        this.checkName(name);

        LPQAgent<T> agent = agentMap.get(name);
        // An unknown name is silently ignored and the message is dropped.
        if(agent != null)
            agent.enqueue(msg);
    }

    public Executor getExecutor() {
        return threadPool;
    }

    public boolean isRegistered(String name) {
        try {
            // An invalid name yields false instead of an exception.
            this.checkName(name);
        } catch (LPQException lpqException) {
            return false;
        }

        return agentMap.containsKey(name);
    }
}
