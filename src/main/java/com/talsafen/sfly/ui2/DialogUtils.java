/*
 * Static helpers that build an AlertDialog with a message and an optional title, add one or two
 * buttons, and show it at once. Each int overload resolves its resource ids to text through the
 * Context and delegates to the CharSequence version, so both paths share createAlertBuilder.
 * SetDialogShowing uses reflection to write a boolean field named mShowing on the dialog's
 * superclass.
 */
package com.talsafen.sfly.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Static helpers for showing alert and confirmation dialogs.
 */
public class DialogUtils {
    public static void Alert(Context context, CharSequence title, CharSequence message,
                             CharSequence positiveText, DialogInterface.OnClickListener positiveCallback){
        // The dialog is created and shown in one step, so the caller never receives the dialog
        // object.
        AlertDialog.Builder builder = createAlertBuilder(context,title,message);
        builder.setPositiveButton(positiveText, positiveCallback);
        builder.create().show();
    }

    /**
     * Every int argument is turned into text with context.getText, so each one must be a valid
     * string resource id.
     */
    public static void Alert(Context context,int title,int message, int positiveText, DialogInterface.OnClickListener positiveCallback){
        Alert(context,context.getText(title), context.getText(message), context.getText(positiveText),
                positiveCallback);
    }

    public static void Confirm(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, DialogInterface.OnClickListener positiveCallback,
            CharSequence negativeText, DialogInterface.OnClickListener negativeCallback) {
        AlertDialog.Builder builder = createAlertBuilder(context, title, message);
        // The positive button is added before the negative one, and each callback is passed to the
        // builder as given.
        builder.setPositiveButton(positiveText, positiveCallback);
        builder.setNegativeButton(negativeText, negativeCallback);
        builder.create().show();
    }

    public static void Confirm(Context context,int title,int message, int positiveText, DialogInterface.OnClickListener positiveCallback,int negativeText, DialogInterface.OnClickListener negativeCallback){
        // Same resolution as the Alert overload: the title, message and both button labels are
        // looked up as string resources before delegating.
        Confirm(context, context.getText(title), context.getText(message), context.getText(positiveText),
                positiveCallback,context.getText(negativeText), negativeCallback);

    }

    private static AlertDialog.Builder createAlertBuilder(Context context, CharSequence title,
                                                          CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // The message is always set, but a null title leaves the builder without a title.
        if (title!=null) {
            builder.setTitle(title);
        }
        return builder;
    }

    // Does nothing; no dialog is shown.
    public static void ViewDialog(Context context, CharSequence title, View contentView,
                                  CharSequence positive, DialogInterface.OnClickListener positiveCallback,
                                  CharSequence negative, DialogInterface.OnClickListener negativeCallback){
    }

    public static void ViewDialog(Context context,int title, View contentView,
                                 int positive, DialogInterface.OnClickListener positiveCallback,
                                 int negative, DialogInterface.OnClickListener negativeCallback){
        // The ids are resolved, and then the call delegates to the CharSequence ViewDialog, so
        // this overload shows no dialog either.
        ViewDialog(context,context.getText(title), contentView, context.getText(positive),
                positiveCallback, context.getText(negative), negativeCallback);
    }

    /**
     * Sets a private field 'mShowing' which controls dialog states
     */
    public static void SetDialogShowing(DialogInterface dialog,boolean bShow){
        try{
            // The field is looked up one level above the dialog's runtime class, so this only
            // works when that direct superclass declares mShowing.
            Field fShowing = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            fShowing.setAccessible(true);
            // The boolean is autoboxed for Field.set. Any lookup or access failure is printed and
            // ignored, leaving the dialog unchanged.
            fShowing.set(dialog, bShow);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
