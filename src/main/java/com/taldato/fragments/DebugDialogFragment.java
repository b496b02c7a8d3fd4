/*
 * Shows a debug menu whose items come from a string-array resource. A tap maps the item's position
 * to the enum constant at the same index. The clear-web-data choice wipes the bridge web view's
 * cache and its page local storage.
 */
package com.taldato.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.taldato.nativejsbridge.GDNativeJsBridge;
import com.taldato.okw.R;

public class DebugDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Debug Menu")
            .setItems(R.array.debug_menu_items, debugClickListener);

        AlertDialog dialog = builder.create();
        // Tapping outside the list dismisses the dialog without choosing an item.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    private DialogInterface.OnClickListener debugClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Depends on the resource array listing items in enum order: position 0 is
            // `CLEAR_WEB_DATA` and 1 is `CANCEL_DIALOG`.
            DebugMenuItemTypes whichItem = DebugMenuItemTypes.values()[which];
            switch (whichItem) {
                case CLEAR_WEB_DATA:
                    // The cache is cleared on the web view itself, while local storage is cleared
                    // by running script inside the page.
                    GDNativeJsBridge.getInstance().clearCache();
                    GDNativeJsBridge.getInstance().clearLocalStorage();
                    break;
            }
        }
    };


    public enum DebugMenuItemTypes {
        CLEAR_WEB_DATA,
        CANCEL_DIALOG
    }
}
