/*
 * Shows an alert with a title, a message, an OK button and an optional second button. The texts
 * are stored in fragment arguments so they survive when the dialog is re-created. A click on
 * either button goes to the host activity if it implements DialogInterface.OnClickListener;
 * otherwise the dialog closes and the activity finishes.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.yoga.pro.google.paid.R;

public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ArgTitle = "ArgTitle";
    private static final String ArgMessage = "ArgMessage";
    private static final String ArgNegativeButtonText = "ArgNegativeButtonText";



    public static DialogFragment create(String title, String message) {
        return create(title, message, null);
    }

    /**
     * A null or empty negative text leaves the argument out, which keeps the second button off the
     * dialog.
     */
    public static DialogFragment create(String title, String message, String negativeButton) {
        Bundle arguments = new Bundle();
        arguments.putString(ArgTitle, title);
        arguments.putString(ArgMessage, message);
        if(!TextUtils.isEmpty(negativeButton)) {
            arguments.putString(ArgNegativeButtonText, negativeButton);
        }
        DialogFragment fragment = new MessageDialog();
        fragment.setArguments(arguments);
        return fragment;
    }


    public static void show(android.app.FragmentManager fm, String tag, String title, String message) {
        DialogFragment dialog = create(title, message);
        commit(fm, dialog, tag);
    }

    public static void show(android.app.FragmentManager fm, String tag, String title, String message, String negativeButton) {
        DialogFragment dialog = create(title, message, negativeButton);
        commit(fm, dialog, tag);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, but a dialog added then may not be restored.
     */
    private static void commit(android.app.FragmentManager fm, DialogFragment fragment, String tag) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(fragment, tag);
        transaction.commitAllowingStateLoss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ArgTitle))
                .setMessage(getArguments().getString(ArgMessage))
                .setPositiveButton(R.string.ok, this);

        if(getArguments().containsKey(ArgNegativeButtonText)) {
            builder.setNegativeButton(getArguments().getString(ArgNegativeButtonText), this);
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Accepts only the two buttons this dialog creates; any other index throws.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                throw new IllegalArgumentException("Unexpected dialog button index " + which);
        }

        // When the activity is not a listener, either button closes the dialog and ends the
        // activity.
        if(getActivity() instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) getActivity()).onClick(dialogInterface, which);
        } else {
            dismiss();
            getActivity().finish();
        }
    }
}
