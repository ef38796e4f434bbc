/*
 * Posts what-coded messages, optionally delayed, to a Handler on the main looper, so the
 * MessageCallback receiver handles them on the main thread. block drops new sends but leaves
 * queued ones in place, while cancelAll removes every queued message of this handler.
 */
package jp.co.cydalor.polymorphicads.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Sends messages, optionally delayed, to a handler on the main looper.
 */
public class DelayedMessageSender {
  private Handler		handler;
  private boolean	  blocked;	// new messages are dropped while set
  /**
   * Set by every accepted send and cleared only by cancelAll; delivering a message leaves it true.
   */
  private boolean		pending;	// any message pending

  public interface		MessageCallback	extends Handler.Callback {}

  public DelayedMessageSender(MessageCallback receiver) {
    handler = new Handler(Looper.getMainLooper(), receiver);
    pending = false;
    blocked = false;
  }

  public boolean isPending() {
    return pending;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void block() {
    this.blocked = true;
  }

  public void unblock() {
    this.blocked = false;
  }

  public void cancelAll() {
    // A null token removes every queued callback and message on this handler, whatever its what
    // value.
    handler.removeCallbacksAndMessages(null);
    pending = false;
  }

  public void sendMessage(int what) {
    // A bare null matches both the View and Object overloads, and Java picks the more specific
    // View one, so this call takes the View path with arg1 set to 0.
    sendMessage(what, null);
  }

  public void sendMessage(int what, View view) {
    sendMessageDelayed(what, 0, view);
  }

  public void sendMessage(int what, Object obj) {
    sendMessageDelayed(what, 0, obj);
  }

  public void sendMessage(int what, View view, int arg1) {
    sendMessageDelayed(what, 0, view, arg1);
  }

  public void sendMessageDelayed(int what, long delayMillis) {
    sendMessageDelayed(what, delayMillis, null);
  }

  public void sendMessageDelayed(int what, long delayMillis, View view) {
    sendMessageDelayed(what, delayMillis, view, 0);
  }

  public void sendMessageDelayed(int what, long delayMillis, View view, int arg1) {
    // A blocked call returns before touching pending, so a dropped send leaves that flag
    // unchanged.
    if (blocked)
      return;

    pending = true;
    Message message = handler.obtainMessage();
    message.what = what;
    message.obj  = view;
    message.arg1 = arg1;
    handler.sendMessageDelayed(message, delayMillis);
  }

  public void sendMessageDelayed(int what, long delayMillis, Object obj) {
    if (blocked)
      return;

    pending = true;
    Message message = handler.obtainMessage();
    message.what = what;
    message.obj  = obj;
    handler.sendMessageDelayed(message, delayMillis);
  }

}
