/*
 * Holds firmware metadata whose fields Gson fills from the JSON keys in the annotations, and lets
 * it be passed between Android components as a Parcelable. Android rebuilds instances through
 * CREATOR, which calls the private Parcel constructor.
 */
package com.estimote.sdk.cloud.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class Firmware implements Parcelable {

  @SerializedName("software") public final String software;
  @SerializedName("hardware") public final String hardware;
  @SerializedName("url") public final String url;
  @SerializedName("rescue_url") public final String rescueUrl;
  @SerializedName("changelog") public final String changelog;

  public Firmware(String software, String hardware, String url, String rescueUrl, String changelog) {
    this.software = software;
    this.hardware = hardware;
    this.url = url;
    this.rescueUrl = rescueUrl;
    this.changelog = changelog;
  }

  /**
   * Reads the five strings in the same order writeToParcel writes them; the two methods must
   * change together or values land in the wrong fields.
   */
  private Firmware(Parcel parcel) {
    software = parcel.readString();
    hardware = parcel.readString();
    url = parcel.readString();
    rescueUrl = parcel.readString();
    changelog = parcel.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Null fields are written as null strings and read back as null.
   */
  @Override public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(software);
    parcel.writeString(hardware);
    parcel.writeString(url);
    parcel.writeString(rescueUrl);
    parcel.writeString(changelog);
  }

  public static final Creator<Firmware> CREATOR = new Creator<Firmware>() {
    @Override public Firmware createFromParcel(Parcel parcel) {
      return new Firmware(parcel);
    }

    @Override public Firmware[] newArray(int size) {
      return new Firmware[size];
    }
  };
}
