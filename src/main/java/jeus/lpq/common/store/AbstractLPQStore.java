/*
 * Base for message stores. The public store, complete and remove calls all go to the subclass
 * insert and delete with sync set to true, so complete and remove behave alike.
 * initialize(serializer) keeps the serializer and then runs the lifecycle initialization of the
 * subclass.
 */
package jeus.lpq.common.store;

import jeus.lpq.common.LPQAgent;
import jeus.lpq.common.LPQConfig;
import jeus.lpq.common.message.LPQMessage;
import jeus.lpq.common.util.LifeCycle;
import jeus.lpq.spi.LPQSerializer;
import jeus.store.StoreRid;

public abstract class AbstractLPQStore <T> extends LifeCycle implements LPQStore<T> {
    protected final LPQAgent<T> agent;
    protected final LPQConfig config;
    protected LPQSerializer<T> serializer;

    public AbstractLPQStore(LPQAgent<T> agent) {
        this.agent = agent;
        this.config = agent.getConfig();
    }

    public boolean store(LPQMessage<T> msg) {
        return insert(msg, true);
    }

    public void complete(LPQMessage<T> msg) {
        delete(msg, true);
    }

    public void remove(LPQMessage<T> msg) {
        delete(msg, true);
    }

    protected abstract boolean insert(LPQMessage<T> msg, boolean sync);
    protected abstract boolean delete(LPQMessage<T> msg, boolean sync);

    /*
     * 스토어를 초기화한다.
     * Serializer를 전달받고,
     * 파일 스토어의 경우 Recovery를 수행한다.
     */
    public void initialize(LPQSerializer<T> serializer) throws Throwable {
        // Set before initialize() runs, because a journal store's recovered() callback
        // deserializes records with this serializer.
        this.serializer = serializer;
        initialize();
    }

    /*
     * RID로 저장된 메시지 내용을 읽어온다.
     */
    public abstract T getContent(StoreRid rid);
}
