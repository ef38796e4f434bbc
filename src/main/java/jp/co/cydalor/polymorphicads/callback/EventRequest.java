/*
 * Maps named lifecycle events onto fixed integer codes for DelayedMessageSender, so callers never
 * handle the numbers. The MessageCallback goes straight to the superclass. Pause and resume have
 * no delayed form.
 */
package jp.co.cydalor.polymorphicads.callback;

/**
 * Event codes: 10000 load, 10001 show, 10002 pause, 10003 resume. The delayed variants post
 * after 100 ms.
 */
public class EventRequest extends DelayedMessageSender {

    public EventRequest(DelayedMessageSender.MessageCallback callback) {
        super(callback);
    }

    public void sendLoad() {
        sendMessage(10000);
    }

    public void sendLoadDelayed() {
        sendMessageDelayed(10000, 100L);
    }

    public void sendShow() {
        sendMessage(10001);
    }

    public void sendShowDelayed() {
        sendMessageDelayed(10001, 100L);
    }

    public void sendPause() {
        sendMessage(10002);
    }

    public void sendResume() {
        sendMessage(10003);
    }

}
