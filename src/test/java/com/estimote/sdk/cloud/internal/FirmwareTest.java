/*
 * Writes a Firmware with five distinct strings into a parcel, reads it back through CREATOR, and
 * checks that each field lands where it started. This catches swapped write or read orders.
 */
package com.estimote.sdk.cloud.internal;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

  @Test
  public void parcelRoundTripKeepsEveryFieldInPlace() {
    Firmware firmware = new Firmware("A2.1", "D3.4", "https://fw.example/a21.ebin",
        "https://fw.example/rescue.ebin", "Faster advertising");
    Parcel parcel = Parcel.obtain();
    firmware.writeToParcel(parcel, 0);
    // Rewinds so the read starts at the first written value rather than the end.
    parcel.setDataPosition(0);

    Firmware copy = Firmware.CREATOR.createFromParcel(parcel);
    parcel.recycle();

    assertEquals("A2.1", copy.software);
    assertEquals("D3.4", copy.hardware);
    assertEquals("https://fw.example/a21.ebin", copy.url);
    assertEquals("https://fw.example/rescue.ebin", copy.rescueUrl);
    assertEquals("Faster advertising", copy.changelog);
  }
}
