package com.dalverex.nebesht.util;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.model.PageItem;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

import java.util.ArrayList;

/**
 * Controls a series of {@link com.dalverex.nebesht.model.PageItem} dialogs, the first one shown after a certain delay
 * and each following one shown on click.
 *
 */

public class ItemDialogController {
    private int itemCount = 0;
    private int index = 0;
    private ArrayList<PageItem> items = null;
    private final GuideView.Builder builder;

    private GuideView dialog;
    private CancellationSignal cancellationSignal;
    private StepListener listener = null;
    /**
     * Creates a ItemDialogController instance for given context
     * and uses it to control a series of item dialogs
     *
     * @param context Context to use creating the dialogs
     *
     */
    public ItemDialogController(Context context) {
        // Initialize the builder for the controllable object

        final GuideView.Builder builder = new GuideView.Builder( context );
        builder.setGravity( Gravity.center );
        builder.setTitleTypeFace( FontCache.getFontById( context, R.font.vazir ) );
        builder.setContentTypeFace( FontCache.getFontById( context, R.font.vazir ) );
        builder.setDismissType( DismissType.anywhere );
        builder.setGuideListener( view -> onGuideDismissed(view) );

        this.builder = builder;
    }

    /**
     * Shows the next item
     */
    private void restart() {
        showNext();
    }

    private void onGuideDismissed(View view) {
        // index is increased after each dialog, so it equals itemCount once the last item has been
        // shown, and that click reports completion.
        if(index == itemCount) {
            if(listener != null) {

                listener.onStep(false, true, index);
            }

            return;
        }

        showNext();
    }

    /**
     * Runs when the cancellation signal fires; dialog is only set once showNext has run.
     */
    private void onCancelled() {
        // Stop and close all dialogs
        if (dialog != null) {
            dialog.dismiss();
        }
        if(listener != null) {
            listener.onStep(true, false, index);
        }
    }

    /**
     * The listener hears about each step before the item is shown; when the signal is cancelled it
     * gets cancelled=true and nothing more is shown.
     */
    private void showNext() {
        // If not cancelled yet
        if(cancellationSignal == null ||
                !cancellationSignal.isCanceled()) {
            // Notify that the next item is shown
            if (listener != null) {
                listener.onStep(false, false, index);
            }
        } else {
            if (listener != null) {
                listener.onStep(true, false, index);
            }

            return;
        }

        // Get item
        final PageItem item = items.get( index );

        builder.setTargetView( item.getTarget() );
        builder.setTitle( item.getTitle() );
        builder.setContentText( item.getDescription() );

        // Create dialog
        dialog = builder.build();

        // Play it
        dialog.updateGuideViewLocation();
        dialog.show();
        ++index;
    }

    /**
     * The signal must not be null, since its cancel listener is set right away.
     */
    public ItemDialogController setCancellationSignal(CancellationSignal signal) {
        cancellationSignal = signal;
        cancellationSignal.setOnCancelListener(() -> onCancelled() );
        return this;
    }

    /**
     * Sets a listener to this controller. An already set listener will be replaced.
     *
     * @param listener
     *          listener to set
     *
     * @return the controller itself
     */
    public ItemDialogController setListener(StepListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets src list of {@link PageItem} objects and prepares the controller for showing them.
     *
     * @param items
     *          src dialog items
     *
     * @return this controller
     */
    public ItemDialogController setItems(ArrayList<PageItem> items) {
        // itemCount is taken once here, so later changes to the list are not tracked and a null
        // list throws.
        this.items = items;
        itemCount = items.size();
        return this;
    }


    /**
     * Starts showing dialogs with specified delay
     *
     * @param millis
     *          delay before the first dialog
     *
     * @return false if it cannot play previously set dialog items with a positive item count
     */
    public boolean showDelayed(int millis) {
        // If no items
        if(items == null ||
                items.size() < 1) {
            // If listener provided
            if(listener != null) {
                // An empty or missing list is reported to the listener as cancelled, with the
                // current index.
                listener.onStep(true, false, index);
            }

            return false;
        }
        // The first dialog is posted to the main thread after millis; later dialogs follow clicks.
        new Handler(Looper.getMainLooper()).postDelayed(ItemDialogController.this::restart, millis);
        return true;
    }

    /**
     * Interface definition for a callback for notifying about dialog playback status change
     */
    public interface StepListener {

        /**
         * Called on each playback step
         *
         * @param cancelled
         *              whether playback has been cancelled
         * @param completed
         *              whether playback has come to its end
         * @param index
         *              index of the next item
         */
        void onStep(boolean cancelled, boolean completed, int index);
    }
}
