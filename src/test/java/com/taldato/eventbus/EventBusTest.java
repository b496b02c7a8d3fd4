/*
 * Exercises the app's EventBus: a post reaches the subscriptions on its name and on each
 * colon-separated prefix of it, remove drops a single subscription, and a flag chooses the thread
 * a handler runs on. Delivery is asynchronous, so heardAfter posts, waits through
 * AppHarness.waitFor while the main looper is idled, then sorts what was heard. reset() before
 * each test clears the bus's static default instance so subscriptions do not carry over between
 * tests.
 */
package com.taldato.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Looper;

import com.taldato.AppHarness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	/**
	 * Synchronized because handlers may add from pool threads while the test thread reads.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	private EventAction record(final String name) {
		return new EventAction() {
			public void execute(Object eventObject) {
				heard.add(name + "=" + eventObject);
			}
		};
	}

	/**
	 * Waits for at least the expected count, then sleeps 50 ms so that any surplus delivery also
	 * lands and fails the equality; sorting removes the arrival order.
	 */
	private List<String> heardAfter(String event, int expected) throws InterruptedException {
		heard.clear();
		EventBus.getDefault().post(event, "x");
		AppHarness.waitFor(expected + " deliveries of " + event, () -> heard.size() >= expected);
		Thread.sleep(50);
		List<String> sorted = new ArrayList<String>(heard);
		Collections.sort(sorted);
		return sorted;
	}

	@Test
	public void aPostReachesItsNameAndEachPrefixAndRemoveDropsOneSubscription() throws Exception {
		Object subscriber = new Object();
		EventBus bus = EventBus.getDefault();
		bus.on("a", record("a"), subscriber);
		bus.on("a:b", record("a:b"), subscriber);
		bus.on("a:b:c", record("a:b:c"), subscriber);
		bus.on("a:z", record("a:z"), subscriber);
		bus.on("a:b:c:d", record("a:b:c:d"), subscriber);

		// Posting a:b:c reaches a:b:c, a:b and a, but neither the deeper a:b:c:d nor the sibling
		// a:z.
		assertEquals(List.of("a:b:c=x", "a:b=x", "a=x"), heardAfter("a:b:c", 3));
		assertEquals(List.of("a:b:c:d=x", "a:b:c=x", "a:b=x", "a=x"), heardAfter("a:b:c:d", 4));
		assertEquals(List.of("a:b=x", "a=x"), heardAfter("a:b", 2));
		assertEquals(List.of("a=x"), heardAfter("a", 1));

		// Only the a:b subscription goes; the same subscriber's others still hear their events.
		bus.remove(subscriber, "a:b");
		assertEquals(List.of("a=x"), heardAfter("a:b", 1));
	}

	@Test
	public void mainThreadSubscriptionsRunOnTheUiThreadAndOthersOnThePool() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
		EventBus.getDefault(activity).on("ui", new EventAction() {
			public void execute(Object eventObject) {
				threads.add(Thread.currentThread());
			}
		}, this, true);
		EventBus.getDefault().on("pool", new EventAction() {
			public void execute(Object eventObject) {
				threads.add(Thread.currentThread());
			}
		}, this, false);

		// Posting from a separate thread shows that the true-flagged handler is moved to the main
		// looper instead of running on the poster.
		Thread poster = new Thread(() -> EventBus.getDefault().post("ui", null));
		poster.start();
		poster.join();
		AppHarness.waitFor("UI delivery", () -> threads.size() == 1);
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));

		EventBus.getDefault().post("pool", null);
		AppHarness.waitFor("pool delivery", () -> threads.size() == 2);
		// The false-flagged handler runs off the main thread even when posted from it.
		assertNotSame(Looper.getMainLooper().getThread(), threads.get(1));
	}
}
