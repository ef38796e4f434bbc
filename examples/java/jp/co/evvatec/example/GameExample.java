package jp.co.evvatec.example;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.evvatec.PutirabiActivity;
import stubs.AwsStub;

/**
 * Starts the game's launcher activity under Robolectric with the AWS stand-in, does what Unity
 * does (initMessaging, then notifications off) and prints what Unity and the queue received:
 * mvn -B -ntp -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Starts the AWS stand-in and points XadPush's Cognito endpoint and queues at it. */
    public static AwsStub startAws() throws java.io.IOException {
        AwsStub aws = AwsStub.start(0);
        System.setProperty("xadpush.cognito.endpoint", aws.url());
        System.setProperty("xadpush.queue.dev", aws.queueUrl("pns_dev"));
        System.setProperty("xadpush.queue.prd", aws.queueUrl("pns_prd"));
        return aws;
    }

    /** Runs the main looper until the queue holds count messages. */
    public static boolean awaitQueue(final AwsStub aws, final int count) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return aws.messages().size() >= count;
            }
        }, 15000);
    }

    @Test
    public void run() throws Exception {
        UnityPlayer.messages.clear();
        AwsStub aws = startAws();
        try {
            PutirabiActivity activity = Robolectric.buildActivity(PutirabiActivity.class).setup().get();
            System.out.println("messaging available: " + activity.isAvailableMessaging());

            activity.initMessaging(true, "example-app", "PushReceiver");
            awaitQueue(aws, 1);
            Host.run(300);
            System.out.println("queue after initMessaging: " + aws.messages());

            activity.setEnableForMessaging(false);
            awaitQueue(aws, 2);
            System.out.println("queue after setEnableForMessaging(false): " + aws.messages());

            for (String[] m : UnityPlayer.messages) {
                System.out.println("Unity received: " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
            }
        } finally {
            aws.stop();
        }
    }
}
