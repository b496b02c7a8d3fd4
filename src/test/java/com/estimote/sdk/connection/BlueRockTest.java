/*
 * Tests BlueRock's connection retries, the per-attempt timeout, the one-at-a-time read and write
 * queue, and how requests behave with no gatt or after close. Every BlueRock callback appends a
 * line to events, and the tests compare the whole list, so order and count both matter. Time only
 * moves through advance, which runs the main looper, so timers must be posted to it for these
 * tests to see them.
 */
package com.estimote.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Drives BlueRock through Robolectric's Bluetooth shadows: each connectGatt makes a shadow gatt
 * holding BlueRock's callback, which the test calls as the Bluetooth stack would.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueRockTest {

  /**
   * Compared only as text in the recorded event strings.
   */
  private static final UUID SERVICE = UUID.fromString("d0d0d0d0-0000-1000-8000-00805f9b34fb");
  private static final UUID CHAR = UUID.fromString("d0d0d0d1-0000-1000-8000-00805f9b34fb");

  private final List<String> events = new ArrayList<>();
  private BluetoothDevice device;
  private BlueRock blueRock;

  @Before
  public void setUp() {
    // The shadow device keeps every gatt that connectGatt opens, which gatts() reads.
    device = ShadowBluetoothDevice.newInstance("D0:D0:00:11:22:33");
    blueRock = new BlueRock(RuntimeEnvironment.getApplication(), new BlueRockDevice(device),
        new BlueRock.ConnectionCallback() {
          @Override public void onConnected(List<BluetoothGattService> services) {
            events.add("connected " + services.get(0).getUuid());
          }

          @Override public void onDisconnected() {
            events.add("disconnected");
          }

          @Override public void onConnectionError() {
            events.add("error");
          }
        });
  }

  private List<BluetoothGatt> gatts() {
    return shadowOf(device).getBluetoothGatts();
  }

  private BluetoothGatt gatt() {
    // The last gatt in the shadow's list belongs to the newest connection attempt.
    return gatts().get(gatts().size() - 1);
  }

  /** BlueRock's callback on the newest gatt. */
  private BluetoothGattCallback stack() {
    return shadowOf(gatt()).getGattCallback();
  }

  /** Brings the newest attempt up: link connected, then service discovery through the shadow. */
  private BluetoothGattService connectNewest() {
    BluetoothGattService service = new BluetoothGattService(SERVICE,
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // Added before the connected state is sent, so the service discovery that follows finds this
    // service and onConnected records its UUID.
    shadowOf(gatt()).addDiscoverableService(service);
    stack().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS,
        BluetoothProfile.STATE_CONNECTED);
    return service;
  }

  private static void advance(int seconds) {
    // Runs main looper tasks that fall due within the span, such as BlueRock's timeouts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * Names the request so events show which callback answered and whether it succeeded.
   */
  private BlueRock.OperationCallback op(final String name) {
    return new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        events.add(name + " ok");
      }

      @Override public void onFailure() {
        events.add(name + " failed");
      }
    };
  }

  @Test
  public void retriesAFailedAttemptThenConnectsAfterServiceDiscoveryAndReportsALaterDisconnect() {
    blueRock.connect();
    // Kept to check it is closed once the retry has opened a second gatt.
    BluetoothGatt first = gatt();
    // The link drops before services are discovered: the gatt is closed and a new one opened.
    stack().onConnectionStateChange(first, BluetoothGatt.GATT_FAILURE,
        BluetoothProfile.STATE_DISCONNECTED);
    // One retry gatt and no event, since attempts remain.
    assertEquals(2, gatts().size());
    assertTrue(shadowOf(first).isClosed());
    assertEquals(List.of(), events);

    connectNewest();
    assertEquals(List.of("connected " + SERVICE), events);
    // Sixty seconds would cover three 20-second timeouts, so any retry or error still pending
    // would show up here.
    advance(60); // the timeout was cancelled by the discovery
    assertEquals(List.of("connected " + SERVICE), events);
    assertEquals(2, gatts().size());

    // A drop after a successful connect is reported as a disconnect, not retried.
    stack().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS,
        BluetoothProfile.STATE_DISCONNECTED);
    assertEquals(List.of("connected " + SERVICE, "disconnected"), events);
  }

  @Test
  public void eachAttemptTimesOutAfter20SecondsAndTheErrorComesWhenRetriesRunOut() {
    blueRock.connect();
    // Four attempts of 20 seconds each: nothing happens at 19 seconds, and the next second ends
    // the attempt. After the fourth, the error arrives instead of a fifth gatt.
    for (int attempt = 1; attempt <= 4; attempt++) {
      assertEquals(attempt, gatts().size());
      advance(19);
      assertEquals(attempt, gatts().size());
      assertEquals(List.of(), events);
      advance(1);
    }
    assertEquals(List.of("error"), events);
    assertEquals(4, gatts().size());
    for (BluetoothGatt gatt : gatts()) {
      assertTrue(shadowOf(gatt).isClosed());
    }
    // No late timer fires after the error.
    advance(60);
    assertEquals(List.of("error"), events);
  }

  @Test
  public void readsAreSentOneAtATimeAndAnsweredInOrder() {
    checkQueue(true);
  }

  @Test
  public void writesAreSentOneAtATimeAndAnsweredInOrder() {
    checkQueue(false);
  }

  /**
   * Two requests on one characteristic: only the first reaches the gatt, the second goes out when
   * the first completes, and the callbacks come in request order.
   */
  private void checkQueue(boolean read) {
    blueRock.connect();
    BluetoothGattService service = connectNewest();
    // Readable and writable, so both queue tests can use the same characteristic.
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.setValue(new byte[] {7});
    service.addCharacteristic(characteristic);

    // From here the shadow reports what reaches the gatt to this recorder; BlueRock's own
    // callback is answered by the test.
    BluetoothGattCallback rock = stack();
    final List<String> sent = new ArrayList<>();
    // Replaces the callback stack() returns, which is why rock is taken first. The recorder never
    // calls BlueRock back, so each request waits for complete.
    shadowOf(gatt()).setGattCallback(new BluetoothGattCallback() {
      @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
          int status) {
        sent.add("read " + c.getUuid());
      }

      @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
          int status) {
        sent.add("write " + c.getUuid());
      }
    });
    String kind = read ? "read " : "write ";

    if (read) {
      blueRock.readCharacteristic(characteristic, op("first"));
      blueRock.readCharacteristic(characteristic, op("second"));
    } else {
      blueRock.writeCharacteristic(characteristic, op("first"));
      blueRock.writeCharacteristic(characteristic, op("second"));
    }
    // Only the first request reached the gatt; the second is held in the queue.
    assertEquals(List.of(kind + CHAR), sent);

    // Completing the first, as the stack would through BlueRock's own callback, releases the
    // second.
    complete(rock, read, characteristic, BluetoothGatt.GATT_SUCCESS);
    assertEquals(List.of(kind + CHAR, kind + CHAR), sent);
    // Failing the second sends nothing more and is reported to its own callback.
    complete(rock, read, characteristic, BluetoothGatt.GATT_FAILURE);
    assertEquals(List.of(kind + CHAR, kind + CHAR), sent);
    assertEquals(List.of("connected " + SERVICE, "first ok", "second failed"), events);
  }

  private void complete(BluetoothGattCallback rock, boolean read,
      BluetoothGattCharacteristic characteristic, int status) {
    if (read) {
      rock.onCharacteristicRead(gatt(), characteristic, status);
    } else {
      rock.onCharacteristicWrite(gatt(), characteristic, status);
    }
  }

  @Test
  public void requestsFailAtOnceWithoutAGattAndCloseReleasesIt() {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    // With no gatt both fail at once, and no connection is started.
    blueRock.readCharacteristic(characteristic, op("read"));
    blueRock.writeCharacteristic(characteristic, op("write"));
    assertEquals(List.of("read failed", "write failed"), events);
    assertEquals(0, gatts().size());

    events.clear();
    blueRock.connect();
    connectNewest();
    // Closing releases the gatt without a disconnected event, and later requests fail as before.
    blueRock.close();
    assertTrue(shadowOf(gatt()).isClosed());
    blueRock.readCharacteristic(characteristic, op("read"));
    assertEquals(List.of("connected " + SERVICE, "read failed"), events);

    // Closing while still connecting cancels the timeout, so no retry and no error follow.
    events.clear();
    // A fresh connect opens a second gatt; closing it before any state change leaves nothing to
    // retry.
    blueRock.connect();
    blueRock.close();
    // Well past the 20-second timeout, yet no retry gatt or error appears.
    advance(60);
    assertEquals(2, gatts().size());
    assertEquals(List.of(), events);
  }
}
