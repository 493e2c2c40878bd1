package jeus.lpq.common.message;

/**
 * Lifecycle events passed to LPQMessage.onMessageEvent, which stores each one as the message
 * status.
 */
public enum LPQMessageEvent {
    STORED,    // 스토어에 저장
    FORWARDED, // 다른 큐로 전송
    COMPLETED, // 메시지 처리 완료
    REMOVED,   // 어디선가 제거됨.
    EXPIRED,   // 만기됨.
    FAILED     // 전송 실패
}
