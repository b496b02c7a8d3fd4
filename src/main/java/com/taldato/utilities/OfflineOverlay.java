/*
 * Shows an overlay over a parent view when the app goes offline, with a connection-status card and
 * the contact details of one property taken from the build-settings JSON. The constructor reads
 * the saved property index from shared preferences and parses the settings into a list of string
 * maps. The first isOnline(false) call inflates the overlay through showOfflineOverlay,
 * buildOfflineOverlay and updateKeyCard. isOnline(true) switches the card to its online state and
 * lets a tap on the status area call hideOfflineOverlay. Hiding only makes the overlay transparent
 * and non-clickable; it stays attached and is reused, and the webview is reloaded if
 * setShouldRefresh(true) was called earlier. The property popup writes the chosen index to the
 * same preference key the constructor reads.
 */
package com.taldato.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.taldato.nativejsbridge.GDNativeJsBridge;
import com.taldato.nativeshell.GDApplication;
import com.taldato.okw.R;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineOverlay {
    private Activity mParentActivityContext;
    private ViewGroup mParentView;
    /**
     * Set by setShouldRefresh and cleared by hideOfflineOverlay when it is read, so each request
     * reloads the webview at most once.
     */
    private boolean mRefreshFlag;

    /**
     * One map per parsed property, built once in the constructor. Without a usable Subsystems
     * array it holds a single entry made from the top-level settings.
     */
    private ArrayList<HashMap<String, String>> mSystemsInfo;
    /**
     * Position in mSystemsInfo of the property shown on the card, persisted under the preference
     * key keycard_property_index.
     */
    private int mSelectedPropertyIndex;

    /**
     * Stays null until the first showOfflineOverlay call, and that null check is what decides
     * whether the views still need to be built.
     */
    private View mOfflineOverlay;
    private View mConnectionStatusView;
    private View mCallView;
    private View mAddressView;
    private View mEmailView;
    private View mWebsiteView;

    private Button mPropertySelectionButton;

    private TextView mConnectionStatusTitleText;
    private TextView mConnectionStatusMessageText;
    private TextView mCallText;
    private TextView mAddressText;
    private TextView mEmailText;
    private TextView mWebsiteText;

    private ImageView mOfflineIconImage;
    private ImageView mOnlineIconImage;
    private ImageView mHotelLogoImage;
    private ImageView mCallIconImage;
    private ImageView mAddressIconImage;
    private ImageView mEmailIconImage;
    private ImageView mWebsiteIconImage;

    /**
     * The saved index is read before populateSystemsInfo runs so that it can be checked against
     * the size of the parsed list.
     */
    public OfflineOverlay(Activity parentActivity, ViewGroup parentView) {
        mParentActivityContext = parentActivity;
        mParentView = parentView;

        SharedPreferences sharedPref = mParentActivityContext.getApplication().getSharedPreferences("GDPreference", Context.MODE_PRIVATE);
        mSelectedPropertyIndex = sharedPref.getInt("keycard_property_index", 0);

        populateSystemsInfo();
        // A saved index past a shorter property list falls back to the first property.
        if (mSelectedPropertyIndex >= mSystemsInfo.size())
            mSelectedPropertyIndex = 0;
    }

    /**
     * Builds the overlay on its first call, then restores the opacity and row clickability that
     * hideOfflineOverlay removes.
     */
    public void showOfflineOverlay() {
        if (mOfflineOverlay == null)
            buildOfflineOverlay();

        mOfflineOverlay.setAlpha(1.0f);
        mOfflineOverlay.setClickable(true);

        mPropertySelectionButton.setClickable(true);
        mCallView.setClickable(true);
        mAddressView.setClickable(true);
        mEmailView.setClickable(true);
        mWebsiteView.setClickable(true);
    }

    public void hideOfflineOverlay() {
        if (mOfflineOverlay != null) {
            mOfflineOverlay.setAlpha(0.0f);
            // At alpha 0 the overlay is invisible but still in the hierarchy, so clickability is
            // switched off on it, on the status area and on every row to let touches pass through.
            mOfflineOverlay.setClickable(false);
            mConnectionStatusView.setClickable(false);

            mPropertySelectionButton.setClickable(false);
            mCallView.setClickable(false);
            mAddressView.setClickable(false);
            mEmailView.setClickable(false);
            mWebsiteView.setClickable(false);
        }

        // This check runs even when the overlay was never built, so a requested refresh still
        // takes place.
        if (mRefreshFlag) {
            mRefreshFlag = false;

            // Reloads the web content through the bridge singleton once connectivity is back and
            // the overlay is hidden.
            GDNativeJsBridge.getInstance().reloadWebview();
        }
    }

    /**
     * Switches the card between its online and offline states. The offline branch shows the
     * overlay first, which guarantees that the views exist before their text is set.
     */
    public void isOnline(boolean onlineFlag) {
        if (onlineFlag) {
            // Never shown, so there is no card to turn online.
            if (mOfflineOverlay == null)
                return;

            mConnectionStatusTitleText.setText(R.string.online_overlay_connection_title);
            mConnectionStatusMessageText.setText(R.string.online_overlay_connection_message);

            mOfflineIconImage.setVisibility(View.GONE);
            mOnlineIconImage.setVisibility(View.VISIBLE);

            // In the online state the overlay stays visible until the user taps the status card,
            // which hides it through mCloseOfflineOverlayClickListener.
            mConnectionStatusView.setOnClickListener(mCloseOfflineOverlayClickListener);
        } else {
            // This call must come before the setText calls below, because on the first call it
            // inflates the views they use.
            showOfflineOverlay();

            mConnectionStatusTitleText.setText(R.string.offline_overlay_connection_title);
            mConnectionStatusMessageText.setText(R.string.offline_overlay_connection_message);

            mOfflineIconImage.setVisibility(View.VISIBLE);
            mOnlineIconImage.setVisibility(View.GONE);

            // Removes the tap-to-close action, so the overlay cannot be dismissed while the app is
            // offline.
            mConnectionStatusView.setOnClickListener(null);
        }
    }

    /**
     * A later hideOfflineOverlay call reads this flag and clears it.
     */
    public void setShouldRefresh(boolean flag) {
        mRefreshFlag = flag;
    }

    ////////////////////////////////////// Private Methods //////////////////////////////////////

    private void buildOfflineOverlay() {
        // The layout is inflated without a parent, and buildOfflineOverlay attaches it to
        // mParentView further down.
        mOfflineOverlay = mParentActivityContext.getLayoutInflater().inflate(R.layout.offline_overlay, null);

        mConnectionStatusView = mOfflineOverlay.findViewById(R.id.connectionStatusView);

        mCallView = mOfflineOverlay.findViewById(R.id.callView);
        mAddressView = mOfflineOverlay.findViewById(R.id.addressView);
        mEmailView = mOfflineOverlay.findViewById(R.id.emailView);
        mWebsiteView = mOfflineOverlay.findViewById(R.id.websiteView);

        mPropertySelectionButton = this.mOfflineOverlay.findViewById(R.id.propertySelectionBtn);
        // With a single property the selector is disabled and has no popup listener, and
        // updateKeyCard also leaves the marker glyph off its title.
        if (mSystemsInfo.size() == 1) {
            mPropertySelectionButton.setEnabled(false);
        } else {
            mPropertySelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generatePropertyPopupMenu().show();
                }
            });
        }

        mConnectionStatusTitleText = this.mOfflineOverlay.findViewById(R.id.connectionStatusTitle);
        mConnectionStatusMessageText = this.mOfflineOverlay.findViewById(R.id.connectionStatusMessage);

        mCallText = this.mOfflineOverlay.findViewById(R.id.callText);
        mAddressText = this.mOfflineOverlay.findViewById(R.id.addressText);
        mEmailText = this.mOfflineOverlay.findViewById(R.id.emailText);
        mWebsiteText = this.mOfflineOverlay.findViewById(R.id.websiteText);

        // A newly built card always starts in the offline state.
        mConnectionStatusTitleText.setText(R.string.offline_overlay_connection_title);
        mConnectionStatusMessageText.setText(R.string.offline_overlay_connection_message);

        mOfflineIconImage = this.mOfflineOverlay.findViewById(R.id.offlineIcon);
        mOnlineIconImage = this.mOfflineOverlay.findViewById(R.id.onlineIcon);
        mHotelLogoImage = this.mOfflineOverlay.findViewById(R.id.hotelLogo);

        mCallIconImage = this.mOfflineOverlay.findViewById(R.id.callIcon);
        mAddressIconImage = this.mOfflineOverlay.findViewById(R.id.addressIcon);
        mEmailIconImage = this.mOfflineOverlay.findViewById(R.id.emailIcon);
        mWebsiteIconImage = this.mOfflineOverlay.findViewById(R.id.websiteIcon);

        mOfflineIconImage.setImageResource(R.drawable.red_no_wifi_icon);
        mOfflineIconImage.setVisibility(View.VISIBLE);

        mOnlineIconImage.setImageResource(R.drawable.green_arrow_icon);
        mOnlineIconImage.setVisibility(View.GONE);

        // The index was already clamped in the constructor.
        updateKeyCard(mSystemsInfo.get(mSelectedPropertyIndex));

        // The addView call is posted to the UI thread. runOnUiThread runs it immediately when the
        // caller is already on that thread.
        mParentActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParentView.addView(mOfflineOverlay);
            }
        });
    }

    /**
     * Reads GDApplication.mBuildSettings. A non-empty Subsystems array gives one map per entry,
     * and a missing, non-array or empty one gives a single map built from the top-level object.
     * Entries that are not JSON objects are logged and skipped, so list positions can differ from
     * array positions: for an array of object, number, object the list holds two maps, at 0 and 1.
     */
    private void populateSystemsInfo() {
        JSONObject buildSettings = GDApplication.mBuildSettings;
        mSystemsInfo = new ArrayList<>();

        JSONArray subsystems = null;

        try {
            // getJSONArray throws when the key is missing or its value is not an array. The
            // exception is caught, and control then falls through to the single-system branch.
            subsystems = buildSettings.getJSONArray("Subsystems");
        } catch (JSONException e) {
            DebugLog.d("No sub systems");
        }

        if (subsystems != null && subsystems.length() > 0) {
            for (int i = 0; i < subsystems.length(); i++) {
                try {
                    JSONObject systemSettings = subsystems.getJSONObject(i);
                    mSystemsInfo.add(extractSystemInfo(systemSettings));

                } catch (JSONException e) {
                    DebugLog.d("Value doesn't exist or is not a json object");
                }
            }
        } else {
            mSystemsInfo.add(extractSystemInfo(buildSettings));
        }
    }

    /**
     * A new menu is built on every click. Each item's id is its index in mSystemsInfo, and the
     * click handler uses that id to find the chosen map again.
     */
    private PopupMenu generatePropertyPopupMenu() {
        PopupMenu popupToReturn = new PopupMenu(mParentActivityContext, mPropertySelectionButton);

        for (int i = 0; i < mSystemsInfo.size(); i++) {
            HashMap<String, String> systemInfo = mSystemsInfo.get(i);
            // The item title comes from the Name entry, so a property without a DisplayName shows
            // a blank row.
            popupToReturn.getMenu().add(Menu.NONE, i, Menu.NONE, systemInfo.get("Name"));
        }

        popupToReturn.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences sharedPref = mParentActivityContext.getApplication().getSharedPreferences("GDPreference", Context.MODE_PRIVATE);
                // apply() writes asynchronously. The stored index is what the constructor loads
                // the next time an overlay is created.
                sharedPref.edit().putInt("keycard_property_index", item.getItemId()).apply();

                // This field update is kept so that the state matches the card; the selection is
                // not reapplied later except by the updateKeyCard call below.
                mSelectedPropertyIndex = item.getItemId();

                updateKeyCard(mSystemsInfo.get(item.getItemId()));
                return false;
            }
        });

        return popupToReturn;
    }

    /**
     * Every field defaults to "", but the accent colours default to white and black so that they
     * always parse. On the normal path all eight keys are present, so callers can call length()
     * or concatenate without null checks. Null-valued JSON fields are treated the same as absent
     * ones.
     */
    private HashMap<String, String> extractSystemInfo(JSONObject systemSettings) {
        // The address is built up from several keys. Address "1 Main St", City "Springfield", no
        // State and Country "US" give "1 Main St\nSpringfield, US". With no Address but a City,
        // the result starts with a newline.
        HashMap<String, String> systemInfo = new HashMap<>();

        String name = "";
        String id = "";
        String phoneNumber = "";
        String address = "";
        String email = "";
        String website = "";
        String accentColorBackground = "#FFFFFF";
        String accentColorText = "#000000";

        try {
            if (!systemSettings.isNull("DisplayName")) {
                name = systemSettings.getString("DisplayName");
            }

            if (!systemSettings.isNull("SystemID")) {
                id = systemSettings.getString("SystemID");
            }

            if (!systemSettings.isNull("Telephone")) {
                phoneNumber = systemSettings.getString("Telephone");
            }

            if (!systemSettings.isNull("Address")) {
                address = systemSettings.getString("Address");
            }

            if (!systemSettings.isNull("City")) {
                // The city is appended even when address is still empty, which is why the result
                // can start with a newline.
                address += "\n" + systemSettings.getString("City");
            }

            if (!systemSettings.isNull("State")) {
                address += ", " + systemSettings.getString("State");
            }

            if (!systemSettings.isNull("Country")) {
                address += ", " + systemSettings.getString("Country");
            }

            if (!systemSettings.isNull("Email")) {
                email = systemSettings.getString("Email");
            }

            if (!systemSettings.isNull("OfficialUrl")) {
                website = systemSettings.getString("OfficialUrl");
            }

            // getJSONObject throws when Settings is not an object, and that exception is caught
            // below.
            if (!systemSettings.isNull("Settings")) {
                if (!systemSettings.getJSONObject("Settings").isNull("AccentColour")) {
                    accentColorBackground = systemSettings.getJSONObject("Settings").getString("AccentColour");
                }

                if (!systemSettings.getJSONObject("Settings").isNull("TextOnAccentColour")) {
                    accentColorText = systemSettings.getJSONObject("Settings").getString("TextOnAccentColour");
                }
            }

            // These puts run only after every read above has succeeded. Any JSONException thrown
            // earlier leaves the returned map empty.
            systemInfo.put("Name", name);
            systemInfo.put("PhoneNumber", phoneNumber);
            systemInfo.put("Address", address);
            systemInfo.put("Email", email);
            systemInfo.put("Website", website);
            systemInfo.put("ID", id);
            systemInfo.put("AccentColorBackground", accentColorBackground);
            systemInfo.put("AccentColorText", accentColorText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return systemInfo;
    }

    /**
     * Applies one property's data to the card: the selector title and colours, the logo from
     * assets, the tinted row icons, and whether the call and address rows are shown. Both the
     * constructor-time build and a popup selection call it.
     */
    private void updateKeyCard(final HashMap<String, String> systemInfo) {
        if (mSystemsInfo.size() == 1) {
            mPropertySelectionButton.setText(systemInfo.get("Name"));
        } else {
            // With several properties a marker glyph is added after the name, to show that the
            // button opens a list.
            mPropertySelectionButton.setText(systemInfo.get("Name") + " " + "\u25BC");
        }

        String accentBackgroundColor = systemInfo.get("AccentColorBackground");
        String accentTextColor = systemInfo.get("AccentColorText");

        setPropertySelectionButtonColors(accentBackgroundColor, accentTextColor);

        Drawable hotelLogoDrawable = null;
        try {
            // The asset path is built from the ID: ID "42" opens logo/system-42-logo.png. A
            // missing asset throws IOException, which leaves the drawable null and clears the logo
            // image.
            InputStream hotelLogoStream = mParentActivityContext.getAssets().open("logo/system-" + systemInfo.get("ID") + "-logo.png");
            hotelLogoDrawable = Drawable.createFromStream(hotelLogoStream, null);
            hotelLogoStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mHotelLogoImage.setImageDrawable(hotelLogoDrawable);

        Drawable callIconDrawable = mParentActivityContext.getResources().getDrawable(R.drawable.icon_call);
        // The accent string must be parseable by Color.parseColor, which throws
        // IllegalArgumentException on bad input. When the key was absent, the #FFFFFF default is
        // used. MULTIPLY tints the icon with the accent colour.
        callIconDrawable.setColorFilter(Color.parseColor(accentBackgroundColor), PorterDuff.Mode.MULTIPLY);

        Drawable addressIconDrawable = mParentActivityContext.getResources().getDrawable(R.drawable.icon_location);
        addressIconDrawable.setColorFilter(Color.parseColor(accentBackgroundColor), PorterDuff.Mode.MULTIPLY);

        Drawable emailIconDrawable = mParentActivityContext.getResources().getDrawable(R.drawable.icon_email);
        emailIconDrawable.setColorFilter(Color.parseColor(accentBackgroundColor), PorterDuff.Mode.MULTIPLY);

        Drawable websiteIconDrawable = mParentActivityContext.getResources().getDrawable(R.drawable.icon_website);
        websiteIconDrawable.setColorFilter(Color.parseColor(accentBackgroundColor), PorterDuff.Mode.MULTIPLY);

        mCallIconImage.setImageDrawable(callIconDrawable);
        mAddressIconImage.setImageDrawable(addressIconDrawable);
        mEmailIconImage.setImageDrawable(emailIconDrawable);
        mWebsiteIconImage.setImageDrawable(websiteIconDrawable);

        // A non-empty value makes the row visible with WRAP_CONTENT and gives it a listener.
        // Otherwise its height is set to 0, which collapses it. The cast requires the rows to sit
        // in a LinearLayout.
        if (systemInfo.get("PhoneNumber").length() != 0) {
            LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams) mCallView.getLayoutParams();
            cParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mCallView.setLayoutParams(cParams);

            final String phoneNumber = systemInfo.get("PhoneNumber");

            mCallText.setText(phoneNumber);
            mCallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dialer with the number in a tel: URI. When no activity can handle
                    // it, the user is offered to save the property as a contact instead.
                    String uri = "tel:" + GDUtilities.cleanPhoneNumber(phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));

                    try {
                        mParentActivityContext.startActivity(intent);

                    } catch (android.content.ActivityNotFoundException anfe) {
                        // The fallback dialog offers to insert a contact with the name, phone,
                        // postal address and email, and shows a plain alert if no contacts app is
                        // available either.
                        GDDialogHelper.displayTwoButtonDialog(R.string.add_contact_alert_title,
                                R.string.add_contact_alert_message,
                                R.string.add_contact_alert_accept,
                                R.string.add_contact_alert_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //open new Intent to save a contact
                                        Intent intent = new Intent(Intent.ACTION_INSERT);
                                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                        intent.putExtra(ContactsContract.Intents.Insert.NAME, systemInfo.get("Name"));
                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, systemInfo.get("PhoneNumber"));
                                        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, systemInfo.get("Address"));
                                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, systemInfo.get("Email"));

                                        try {
                                            mParentActivityContext.startActivity(intent);

                                        } catch (android.content.ActivityNotFoundException et) {
                                            GDDialogHelper.getInstance().displayAlertDialog(R.string.add_contact_alert_title,
                                                    R.string.add_contact_alert_message,
                                                    mParentActivityContext);
                                        }
                                    }
                                },
                                null,
                                mParentActivityContext);
                    }
                }
            });
        } else {
            LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams) mCallView.getLayoutParams();
            cParams.height = 0;
            mCallView.setLayoutParams(cParams);
        }

        // Tapping the address offers the same add-contact dialog as the call fallback.
        if (systemInfo.get("Address").length() != 0) {
            LinearLayout.LayoutParams aParams = (LinearLayout.LayoutParams) mAddressView.getLayoutParams();
            aParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mAddressView.setLayoutParams(aParams);

            mAddressText.setText(systemInfo.get("Address"));
            mAddressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A contact-insert intent carries all four fields whichever row was tapped, so
                    // empty values are passed on as empty strings.
                    GDDialogHelper.displayTwoButtonDialog(R.string.add_contact_alert_title,
                            R.string.add_contact_alert_message,
                            R.string.add_contact_alert_accept,
                            R.string.add_contact_alert_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //open new Intent to save a contact
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    intent.putExtra(ContactsContract.Intents.Insert.NAME, systemInfo.get("Name"));
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, systemInfo.get("PhoneNumber"));
                                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, systemInfo.get("Address"));
                                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, systemInfo.get("Email"));

                                    try {
                                        mParentActivityContext.startActivity(intent);

                                    } catch (android.content.ActivityNotFoundException et) {
                                        GDDialogHelper.getInstance().displayAlertDialog(R.string.add_contact_alert_title,
                                                R.string.add_contact_alert_message,
                                                mParentActivityContext);
                                    }
                                }
                            },
                            null,
                            mParentActivityContext);
                }
            });
        } else {
            LinearLayout.LayoutParams aParams = (LinearLayout.LayoutParams) mAddressView.getLayoutParams();
            aParams.height = 0;
            mAddressView.setLayoutParams(aParams);
        }

        // The email and website rows are collapsed for every property, whatever the data contains.
        LinearLayout.LayoutParams eParams = (LinearLayout.LayoutParams) mEmailView.getLayoutParams();
        eParams.height = 0;
        mEmailView.setLayoutParams(eParams);

        LinearLayout.LayoutParams wParams = (LinearLayout.LayoutParams) mWebsiteView.getLayoutParams();
        wParams.height = 0;
        mWebsiteView.setLayoutParams(wParams);
    }

    /**
     * Swaps the two accent colours while the button is pressed. With background #FFFFFF and text
     * #000000, the button is white with black text normally and black with white text while
     * pressed. Each drawable is mutated so that setColor does not change other users of the shared
     * rounded_white_background resource.
     */
    private void setPropertySelectionButtonColors(String buttonBackgroundColor, String buttonTextColor) {
        StateListDrawable propertySelectionButtonBackground = new StateListDrawable();

        GradientDrawable normalButtonBackground = (GradientDrawable) mParentActivityContext.getResources().getDrawable(R.drawable.rounded_white_background).mutate();
        normalButtonBackground.setColor(Color.parseColor(buttonBackgroundColor));

        GradientDrawable clickedButtonBackground = (GradientDrawable) mParentActivityContext.getResources().getDrawable(R.drawable.rounded_white_background).mutate();
        clickedButtonBackground.setColor(Color.parseColor(buttonTextColor));

        // StateListDrawable uses the first state that matches, so the pressed state is added
        // first. -state_selected matches any view that is not selected, which makes it the
        // default.
        propertySelectionButtonBackground.addState(new int[] {android.R.attr.state_pressed}, clickedButtonBackground);
        propertySelectionButtonBackground.addState(new int[] {-android.R.attr.state_selected}, normalButtonBackground);

        // The text colours use the same state order as the background, reversed so that the text
        // always contrasts with the fill.
        ColorStateList propertySelectionButtonTextColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        Color.parseColor(buttonBackgroundColor),
                        Color.parseColor(buttonTextColor)
                }
        );

        mPropertySelectionButton.setBackground(propertySelectionButtonBackground);
        mPropertySelectionButton.setTextColor(propertySelectionButtonTextColor);
    }

    /**
     * Attached to the status area only in the online branch of isOnline, and removed again in the
     * offline branch.
     */
    private View.OnClickListener mCloseOfflineOverlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideOfflineOverlay();
        }
    };
}
