package jeus.lpq.server;

import java.util.HashMap;
import java.util.Map;

import jeus.lpq.common.LPQAgent;
import jeus.lpq.common.LPQManager;
import jeus.lpq.common.util.log.JeusMessage_LPQ;

/**
 * The LPQ Manager inside a server, created by LPQManager.createServerInstance(). An unused agent
 * is shut down by its scheduled check once its queue is empty, and stopAllAgent() shuts every
 * agent down at once.
 */
public class LPQServerManager extends LPQManager {

    public LPQServerManager() {
        super();
    }

    @Override
    public boolean isInServer() {
        return true;
    }

    @Override
    protected void checkIfInServer() {
    }

    /**
     * Shuts every agent down forcibly and takes each out of the manager. What was not delivered
     * stays in the store for the next start.
     */
    @Override
    public void stopAllAgent() {
        Map<String, LPQAgent> agents;
        synchronized (agentMap) {
            agents = new HashMap<String, LPQAgent>(agentMap);
        }
        // An agent's shutdown takes the agent map's lock itself, so it runs outside of it.
        for (Map.Entry<String, LPQAgent> entry : agents.entrySet()) {
            try {
                entry.getValue().shutdownForcibly();
                if (logger.isLoggable(JeusMessage_LPQ._3004_LEVEL)) {
                    logger.log(JeusMessage_LPQ._3004_LEVEL, JeusMessage_LPQ._3004, entry.getKey());
                }
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_LPQ._3005_LEVEL)) {
                    logger.log(JeusMessage_LPQ._3005_LEVEL, JeusMessage_LPQ._3005, entry.getKey(), t);
                }
            }
            synchronized (agentMap) {
                agentMap.remove(entry.getKey());
            }
        }
    }
}
