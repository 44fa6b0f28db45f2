/*
 * Tests PayHelper and SdkInitializer where the native billing library cannot load. Results reach
 * the test through callbacks that record codes, and idle() runs the main looper to deliver them;
 * callback also checks that it is called on that looper. Both classes are singletons: freshSdk and
 * freshPayHelper clear their static fields by reflection so getInstance builds a new object, and
 * tearDown does the same afterwards. Private fields such as state, retryCount and lastRequestTime
 * are read or set by reflection to reach states that calls alone do not give.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;

import com.flyplay.pay.GamePayItem;
import com.happy.vision.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdk.init.SdkInitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The billing SDK: unpaid through the callback, init's states, the pay guard, the timeouts. */
@RunWith(AppTestRunner.class)
public class PayHelperTest {
    /**
     * Codes in the order they are delivered.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private final PayCallbacks.PayResultCallback callback = new PayCallbacks.PayResultCallback() {
        @Override
        public void onResult(int code, String message) {
            // Fails the test if a result is delivered off the main thread.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            codes.add(code);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // A real Activity for startPay to take.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        freshSdk(); // the next app start meets an SDK that has never been set up by a test
        freshPayHelper();
    }

    @Test
    public void startPayAfterTheAppsStartAnswersUnpaid() {
        // The app's start ran SdkInitializer.init, which cannot load the native library.
        assertFalse(SdkInitializer.getInstance().isInitialized());
        // Uses the instance made at app start, not a fresh one.
        PayHelper.getInstance().startPay(activity, "YOUR_PAY_CODE", callback);
        assertTrue(codes.isEmpty()); // delivered later, on the main thread
        idle();
        // Exactly one result, delivered by idle().
        assertEquals(Arrays.asList(-2001), codes);
    }

    @Test
    public void initFailsThreeTimesThenStaysFailed() throws Exception {
        SdkInitializer sdk = freshSdk();
        final List<Integer> results = new ArrayList<Integer>();
        InitListener listener = new InitListener() {
            @Override
            public void onResult(int code, String message) {
                results.add(code);
            }
        };
        // State after each call: the first two failed attempts return to IDLE, the third leaves
        // FAILED, and the fourth call finds FAILED.
        String[] expected = {"IDLE", "IDLE", "FAILED", "FAILED"};
        for (int i = 0; i < expected.length; i++) {
            sdk.init(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", listener);
            idle();
            // The private state field is compared by its toString name.
            assertEquals("attempt " + (i + 1), expected[i], field(sdk, "state").toString());
            // Every call gets an answer, even the one that makes no attempt.
            assertEquals(i + 1, results.size());
        }
        assertEquals(Arrays.asList(-1, -1, -1, -1), results);
        assertEquals(3, field(sdk, "retryCount")); // the fourth call made no new attempt
        assertFalse(sdk.isInitialized());
    }

    @Test
    public void onceInitialisedPaymentsAreTenSecondsApartAndStillUnpaid() throws Exception {
        // Forces INITED, and a new PayHelper means no earlier request time counts.
        setInited(freshSdk());
        PayHelper pay = freshPayHelper();
        pay.startPay(activity, "YOUR_PAY_CODE", callback);
        idle();
        // Comes right after the first payment, so it is refused.
        pay.startPay(activity, "YOUR_PAY_CODE", callback);
        idle();
        Field last = PayHelper.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        // Moves the last request 10 s back, so the third call sees a gap of at least 10 s and goes
        // through.
        last.setLong(pay, System.currentTimeMillis() - 10000);
        pay.startPay(activity, "YOUR_PAY_CODE", callback);
        idle();
        // -1: the native stand-in's "not paid"; -1001: refused, too soon after the last one.
        assertEquals(Arrays.asList(-1, -1001, -1), codes);
    }

    @Test
    public void fetchListAndQueryOrderTimeOutWhileNotInitialised() throws Exception {
        freshSdk();
        final List<Object> answers = new ArrayList<Object>();
        PayHelper pay = freshPayHelper();
        pay.fetchList(new PayCallbacks.ItemListCallback() {
            @Override
            public void onItemsLoaded(List<GamePayItem> items) {
                answers.add(items);
            }
        });
        pay.queryOrder("order-1", new PayCallbacks.ItemCallback() {
            @Override
            public void onItem(GamePayItem item) {
                answers.add(item == null ? "null" : item);
            }
        });
        // After 50 s of virtual time neither call has answered.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.SECONDS);
        assertTrue(answers.isEmpty()); // still retrying every 2 s
        // By 60 s both have given up: fetchList answers an empty list and queryOrder answers null.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList((Object) new ArrayList<GamePayItem>(), "null"), answers);
    }

    /**
     * Runs only the tasks due now; no virtual time passes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new SdkInitializer in its first state (IDLE, no attempt yet). */
    private static SdkInitializer freshSdk() throws Exception {
        Field instance = SdkInitializer.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // With the static field cleared, getInstance builds a new object.
        instance.set(null, null);
        return SdkInitializer.getInstance();
    }

    private static PayHelper freshPayHelper() throws Exception {
        Field instance = PayHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PayHelper.getInstance();
    }

    /** Only test code can do this: no start or setting of the app reaches INITED here. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setInited(SdkInitializer sdk) throws Exception {
        Field state = SdkInitializer.class.getDeclaredField("state");
        state.setAccessible(true);
        // Takes the enum type from the field itself; the raw cast this needs is why the warnings
        // are suppressed.
        state.set(sdk, Enum.valueOf((Class) state.getType(), "INITED"));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at fields declared on the runtime class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
