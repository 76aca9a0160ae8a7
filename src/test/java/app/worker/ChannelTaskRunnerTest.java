package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import app.insets.WindowInsetsHelper;

import client.ActionParams;
import client.ServiceClient;

import com.velvitec.rubia.Host;

import io.flutter.plugins.inapppurchase.AcknowledgeListener;
import io.flutter.plugins.inapppurchase.ConsumeListener;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.RequestParams;

@RunWith(RobolectricTestRunner.class)
public class ChannelTaskRunnerTest {
    final ServiceClient client = new ServiceClient();

    Object responseCode(Host.Answer answer) {
        return ((java.util.Map<?, ?>) answer.value).get("responseCode");
    }

    @Test
    public void mode0PostsTheCallsResultToTheCallback() {
        Object[] delivered = {"none"};
        ChannelTaskRunner task = new ChannelTaskRunner();
        task.target = (BackgroundCallable) () -> "purchases";
        task.argument = (ResultCallback) result -> delivered[0] = result;
        task.sink = new Handler(Looper.getMainLooper());
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("purchases", delivered[0]);
        task.target = (BackgroundCallable) () -> {
            throw new IOException("offline");
        };
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered[0]);
    }

    @Test
    public void mode1OnlyLogsAndReportsTheError() {
        Host.Answer answer = new Host.Answer();
        new ChannelTaskRunner(client, new ConsumeListener(answer), new RequestParams("token"), 1).run();
        assertEquals(List.of("24 4 6"), client.log);
        assertEquals(6, responseCode(answer));
    }

    @Test
    public void otherModesHandTheirRequestToTheClient() {
        client.own("paid");
        Host.Answer acknowledged = new Host.Answer();
        new ChannelTaskRunner(client, new ActionParams("paid"), new AcknowledgeListener(acknowledged), 2).run();
        assertEquals(0, responseCode(acknowledged));
        Host.Answer unpaid = new Host.Answer();
        new ChannelTaskRunner(client, new ActionParams("free"), new AcknowledgeListener(unpaid), 2).run();
        assertEquals(8, responseCode(unpaid));

        Host.Answer consumed = new Host.Answer();
        new ChannelTaskRunner(client, new RequestParams("paid"), new ConsumeListener(consumed), 3).run();
        assertEquals(0, responseCode(consumed));
        Host.Answer again = new Host.Answer();
        new ChannelTaskRunner(client, new RequestParams("paid"), new ConsumeListener(again), 7).run();
        assertEquals(8, responseCode(again));
    }

    @Test
    public void currentInsetsAreTheWindowMetricsInsets() {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        assertEquals(windowManager.getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsHelper.instance.currentInsets(RuntimeEnvironment.getApplication()).insets);
    }
}
