/*
 * Wraps one queued message with an ID, an expiry deadline, a forward count and the last event
 * applied to it. The content is held strongly until a STORED event turns it into a soft reference,
 * after which it can be reclaimed and read back through the store reference. onMessageEvent drives
 * the changes: forwarding raises the count, while completion, removal and expiry cancel the expiry
 * timer. The timer starts at construction from the time left until expirationTime, and
 * waitForAwhile and isExpired read it.
 */
package jeus.lpq.common.message;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.common.store.StoreReference;
import jeus.store.StoreRid;
import jeus.util.Timer;
import jeus.util.collection.queue.ProcessableMessage;

public class LPQMessage<T> implements ProcessableMessage<Integer> {
    /**
     * The journal store writes this as the first int of every record and rejects recovered records
     * whose first int differs.
     */
    public final static int MAGIC_NUMBER = 1713181;
    /**
     * IDs come from this per-JVM counter. Recovered messages keep the ID read from their record
     * instead, and move the counter past it so that new IDs do not clash with theirs.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(0);

    private int messageID;
    private long expirationTime;
    private int forwardCount;

    private T messageContent;
    private Reference<T> messageRef;
    private String messageType;

    private LPQMessageEvent status;
    /**
     * Stays -1 until set; recovery sets it to the record size minus the 16-byte header, and the
     * journal store uses it to size its serialization buffer.
     */
    private int length;
    private StoreReference<T> storeReference;

    private Timer timer;
    private boolean expired;

    public LPQMessage(T content, long expirationTime) {
        this.messageID = idGenerator.getAndIncrement();
        this.expirationTime = expirationTime;
        this.messageContent = content;
        this.messageType = content.getClass().getSimpleName();

        init();
    }

    public LPQMessage(int messageID, long expirationTime, StoreReference<T> storeReference, T messageContent) {
        this.messageID = messageID;
        this.expirationTime = expirationTime;
        // Example: with the counter at 5, recovering ID 9 moves it to 10, while recovering ID 3
        // leaves it at 5.
        idGenerator.accumulateAndGet(messageID + 1, Math::max);

        this.storeReference = storeReference;
        this.messageContent = messageContent;
        this.messageType = messageContent.getClass().getSimpleName();

        init();
    }

    private void init() {
        length = -1;
        forwardCount = 0;

        // The duration is the time left until the deadline, e.g. a deadline 5000 ms from now gives
        // 5000.
        timer = new Timer(expirationTime - System.currentTimeMillis());
        expired = false;
    }

    public Integer getID() {
        return messageID;
    }

    public T getMessageContent() {
        T content;

        // Lookup order is the strong field, then the soft reference set by softenMessageContent,
        // then a read through the store.
        if(messageContent != null) return messageContent;
        if((content = messageRef.get()) != null) return content;
        if((content = storeReference.getContent()) != null) return content;

        return null;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void softenMessageContent() {
        // Content is softened only when a store can return it, so a message with no store
        // reference keeps its strong copy.
        if(storeReference != null && messageContent != null) {
            messageRef = new SoftReference<T>(messageContent);
            messageContent = null;
        }
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void onMessageEvent(LPQMessageEvent event) {
        // The status is recorded before dispatch, so getStatus reports the event even for FAILED,
        // whose handler does nothing.
        status = event;
        switch(event) {
            case STORED:
                onStore();
                break;
            case FORWARDED:
                onForward();
                break;
            case COMPLETED:
                onComplete();
                break;
            case REMOVED:
                onRemove();
                break;
            case EXPIRED:
                // No break follows, so EXPIRED also runs onFail.
                onExpire();
            case FAILED:
                onFail();
        }
    }

    private void onStore() {
        softenMessageContent();
    }

    private void onForward() {
        ++forwardCount;
    }

    private void onComplete() {
        timer.cancel();
    }

    private void onRemove() {
        timer.cancel();
    }

    private void onExpire() {
        expired = true;
        timer.cancel();
    }

    private void onFail() {
    }

    public void setMessageLength(int length) {
        this.length = length;
    }

    public int getMessageLength() {
        return length;
    }

    public void setStoreReference (StoreReference<T> storeReference) {
        this.storeReference = storeReference;
    }

    public StoreRid getRid() {
        return storeReference == null? null: storeReference.getRid();
    }

    public LPQMessageEvent getStatus() {
        return status;
    }

    public long waitForAwhile(long waitingTime) {
        // Once an EXPIRED event has been applied, this returns -1 without consulting the timer.
        if(expired) return -1L;
        return timer.elapsWhile(waitingTime);
    }

    public boolean isExpired() {
        // Expired either by an EXPIRED event or because the timer shows no time left.
        return expired || timer.elapsed() <= 0;
    }

    public String toString() {
        return "LPQ-Message(type=" + messageType + ")[id:" + messageID + "]";
    }

    public String getMessageDump() {
        // The field is copied once into a local, so the null check and the later use see the same
        // value.
        T _messageContent = messageContent;
        if(_messageContent == null) {
            _messageContent = messageRef.get();
        }
        return toString() + "{" + (_messageContent != null? _messageContent.toString(): "null") + "}";
    }
}
