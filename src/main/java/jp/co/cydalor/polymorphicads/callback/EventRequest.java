package jp.co.cydalor.polymorphicads.callback;

/**
 * Event codes: 10000 open, 10001 close, 10002 engaged, 10003 error. The delayed variants post
 * after 100 ms.
 */
public class EventRequest extends DelayedMessageSender {

    public EventRequest(DelayedMessageSender.MessageCallback callback) {
        super(callback);
    }

    public void sendOpen() {
        sendMessage(10000);
    }

    public void sendOpenDelayed() {
        sendMessageDelayed(10000, 100L);
    }

    public void sendClose() {
        sendMessage(10001);
    }

    public void sendCloseDelayed() {
        sendMessageDelayed(10001, 100L);
    }

    public void sendEngaged() {
        sendMessage(10002);
    }

    public void sendError() {
        sendMessage(10003);
    }

}
