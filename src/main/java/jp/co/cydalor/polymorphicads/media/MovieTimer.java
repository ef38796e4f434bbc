package jp.co.cydalor.polymorphicads.media;

import android.os.Message;

import static jp.co.cydalor.polymorphicads.util.DeviceUtil.MathUtil.add;
import static jp.co.cydalor.polymorphicads.util.DeviceUtil.MathUtil.divide;

/**
 * Posts messages to itself. Codes: 0 and 1 start, 2 stop, 3 pause, 4 tick. Each tick passes a
 * fixed 0.1 s delta, not measured time.
 */
public class MovieTimer implements android.os.Handler.Callback {

    public interface TimerListener {
        void onTick(double elapsed);
    }

    private TimerListener listener;
    private android.os.Handler handler;

    private double elapsed = 0;
    private boolean paused = false;

    public MovieTimer(TimerListener listener) {
        this.listener = listener;
    }

    public void start() {
        // elapsed restarts at 0 on every start, including a start after pause.
        elapsed = 0f;
        getHandler().sendEmptyMessage(0);
    }

    public void stop() {
        getHandler().sendEmptyMessage(2);
    }

    public void pause() {
        getHandler().sendEmptyMessage(3);
    }

    private android.os.Handler getHandler() {
        if(handler == null) {
            // The Handler binds to the Looper of the thread that first calls a control method.
            // Because stop() discards it, the next call creates a fresh one.
            handler = new android.os.Handler(this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            case 0 ://start
                // A tick still pending from before is dropped, so only one tick chain runs. A start
                // queued behind a stop finds the handler discarded and gets a fresh one.
                paused = false;
                getHandler().removeMessages(4);
                getHandler().sendEmptyMessageDelayed(4, 100L);
                break;
            case 1 :
                paused = false;
                getHandler().removeMessages(4);
                getHandler().sendEmptyMessageDelayed(4, 100L);
                break;
            case 2 ://stop
                // Removes every pending tick, so no onTick arrives after a stop is handled. A start
                // sent after the stop stays queued. A second stop queued before the first was
                // handled (a due tick's listener may stop again) finds nothing left to stop.
                if (handler != null) {
                    handler.removeMessages(4);
                    handler = null;
                }
                break;
            case 3 : //pause
                // Pause only stops the next tick from being rescheduled. The timer runs again only
                // after start.
                paused = true;
                break;
            case 4 : //tick 0.1秒刻み
                if (!paused) {
                    handler.sendEmptyMessageDelayed(4, 100L);
                    // 100 ms / 1000 = 0.1 s per tick.
                    double delta = divide(100.0d, 1000.0d);
                    elapsed = add(elapsed, delta);
                    if (listener != null) {
                        listener.onTick(delta);
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
