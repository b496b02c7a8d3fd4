/*
 * Manages one GATT connection to a BLE device. connect() starts an attempt with a 20-second
 * timeout and a retry budget, and the GATT callback discovers services before the connection is
 * reported to ConnectionCallback. The state field decides whether a drop counts as a failed
 * attempt, which may retry, or as a plain disconnection. Reads and writes each go through their
 * own queue, so at most one of each kind is issued to the stack at a time, and the completion
 * callback starts the next one. close() and every connection error run clean(), which releases the
 * gatt and drops everything queued.
 */
package com.estimote.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.internal.LinkedMultimap;
import com.estimote.sdk.internal.utils.L;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BlueRock {

  public interface ConnectionCallback {

    void onConnected(List<BluetoothGattService> services);

    void onDisconnected();

    void onConnectionError();
  }

  public interface OperationCallback {

    void onSuccess(BluetoothGattCharacteristic characteristic);

    void onFailure();
  }

  public enum State {
    DISCONNECTED, CONNECTING, CONNECTED
  }

  private final BlueRockDevice device;
  private final ConnectionCallback callback;
  private final Context context;
  private final Handler handler;
  /**
   * Posted at the start of every attempt and removed on success or in clean(), so each retry gets
   * a fresh 20 seconds.
   */
  private final Runnable timeoutRunnable;

  private BluetoothGatt gatt;
  private State state;

  /**
   * Pending reads keyed by characteristic UUID; the GATT callback removes the entry for the
   * completed UUID, then issues the first remaining entry.
   */
  private LinkedMultimap<UUID, CharacteristicCallback> readCallbacks;
  private LinkedMultimap<UUID, CharacteristicCallback> writeCallbacks;
  /**
   * Retries left for the current connect; it is only consumed while state is CONNECTING.
   */
  private int retryCount;

  public BlueRock(Context context, BlueRockDevice device, ConnectionCallback callback) {
    this.context = context;
    this.device = device;
    this.callback = callback;
    this.state = State.DISCONNECTED;
    // A no-argument Handler binds to the Looper of the constructing thread, which is where the
    // timeout runs.
    this.handler = new Handler();
    this.timeoutRunnable = createTimeoutRunnable();
    this.readCallbacks = new LinkedMultimap<>();
    this.writeCallbacks = new LinkedMultimap<>();
  }

  /**
   * Both the system's GATT state and the internal state must agree, so this stays false between
   * link-up and service discovery.
   */
  public boolean isConnected() {
    BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT)
        == BluetoothProfile.STATE_CONNECTED
        && state == State.CONNECTED;
  }

  public void connect() {
    // A budget of 3 allows up to four attempts: for example, failures leave 2, 1, then 0 retries,
    // and the fourth failure reports onConnectionError.
    connectWithRetryCount(3);
  }

  void connectWithRetryCount(int retryCount) {
    this.retryCount = retryCount;
    state = State.CONNECTING;
    connectInternal();
  }

  public void connectInternal() {
    L.d("Trying to connect to GATT");
    handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(20));
    // autoConnect is false, so this is a direct connection attempt rather than a background wait.
    gatt = device.connectGatt(context, false, new BluetoothGattCallback() {

      @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          // The link alone is not reported as connected; that waits for onServicesDiscovered.
          L.d("Connected to GATT server, discovering services: " + gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state != State.CONNECTED) {
          L.w("Disconnected from GATT server");
          notifyConnectionError();
        } else {
          L.w("Disconnected from GATT server");
          notifyDisconnected();
        }
      }

      @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          L.v("Services discovered");
          notifyConnected(gatt.getServices());
        } else {
          L.w("Could not discover services, status: " + status);
          notifyConnectionError();
        }
      }

      @Override public void onCharacteristicRead(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        // The completed request is taken off the queue before its callback runs, so a callback
        // that queues a new read sees an accurate queue size.
        CharacteristicCallback charCallback = readCallbacks.removeFirst(characteristic.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
          charCallback.callback.onSuccess(characteristic);
        } else {
          charCallback.callback.onFailure();
        }
        // Starts the next queued read now that the previous one has finished.
        if (!readCallbacks.isEmpty()) {
          gatt.readCharacteristic(
              readCallbacks.firstEntry().getValue().characteristic);
        }
      }

      @Override public void onCharacteristicWrite(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        CharacteristicCallback charCallback =
            writeCallbacks.removeFirst(characteristic.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
          charCallback.callback.onSuccess(characteristic);
        } else {
          charCallback.callback.onFailure();
        }
        if (!writeCallbacks.isEmpty()) {
          gatt.writeCharacteristic(
              writeCallbacks.firstEntry().getValue().characteristic);
        }
      }
    });
  }

  public void close() {
    clean();
  }

  /**
   * With no gatt, the call fails at once. Otherwise the read is queued and only issued directly
   * when it is the sole entry; any later read waits for onCharacteristicRead.
   */
  public void readCharacteristic(BluetoothGattCharacteristic characteristic,
      OperationCallback callback) {
    if (gatt == null) {
      callback.onFailure();
    } else {
      readCallbacks.put(characteristic.getUuid(),
          new CharacteristicCallback(characteristic, callback));
      if (readCallbacks.size() == 1) {
        gatt.readCharacteristic(characteristic);
      }
    }
  }

  /**
   * Same queueing as reads, on a separate queue, so a read and a write can be outstanding
   * together.
   */
  public void writeCharacteristic(BluetoothGattCharacteristic characteristic,
      OperationCallback callback) {
    if (gatt == null) {
      callback.onFailure();
    } else {
      writeCallbacks.put(characteristic.getUuid(),
          new CharacteristicCallback(characteristic, callback));
      if (writeCallbacks.size() == 1) {
        gatt.writeCharacteristic(characteristic);
      }
    }
  }

  private Runnable createTimeoutRunnable() {
    return new Runnable() {
      @Override public void run() {
        // Fires 20 seconds after an attempt starts; if services are still not discovered, it goes
        // through the same error path and uses up a retry.
        if (state != State.CONNECTED) {
          L.v("Timeout while authenticating");
          notifyConnectionError();
        }
      }
    };
  }

  private void notifyConnected(List<BluetoothGattService> services) {
    // State is set and the timeout removed before the callback, so isConnected can return true
    // inside onConnected.
    state = State.CONNECTED;
    handler.removeCallbacks(timeoutRunnable);
    callback.onConnected(services);
  }

  private void notifyDisconnected() {
    state = State.DISCONNECTED;
    callback.onDisconnected();
  }

  private void notifyConnectionError() {
    // The previous gatt is closed before any retry opens a new one. Retrying only while CONNECTING
    // means that once retries run out, state becomes DISCONNECTED and the error is reported once.
    clean();
    if (state == State.CONNECTING && retryCount > 0) {
      --retryCount;
      connectInternal();
    } else {
      state = State.DISCONNECTED;
      callback.onConnectionError();
    }
  }

  /**
   * Queued reads and writes are discarded without their callbacks being invoked.
   */
  private void clean() {
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
    }
    gatt = null;
    handler.removeCallbacks(timeoutRunnable);
    writeCallbacks.clear();
    readCallbacks.clear();
  }

  /**
   * Keeps the characteristic with its callback so the next queued request can be issued straight
   * from the queue head.
   */
  private static class CharacteristicCallback {

    final BluetoothGattCharacteristic characteristic;
    final OperationCallback callback;

    public CharacteristicCallback(BluetoothGattCharacteristic characteristic, OperationCallback callback) {
      this.characteristic = characteristic;
      this.callback = callback;
    }
  }
}
