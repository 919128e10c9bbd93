package com.dalverex.nebesht.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalverex.nebesht.database.PoemDatabase;

import java.lang.ref.WeakReference;

/**
 * Loads an image name id from the database in the background
 *
 */

public class ImageIdLoader {
    private final static String ARG_IMAGE_NAME_ID = "ARG_IMAGE_NAME_ID";

    /**
     * Receives the loader result
     */
    public interface Callback {
        /**
         * Callback for loader result, delivered on the main thread
         *
         * @param success    true if loading succeeded, false if it failed
         * @param exception  exception thrown if failed
         * @param args       bundle containing results in case of success
         *
         */
        void onResult(boolean success, Throwable exception, Bundle args);
    }
    /**
     * Loads the id asynchronously
     *
     */
    private static void run(final WeakReference<Context> contextRef,final Callback callBack) {
        // Results are written on the worker thread and read on the main thread only after post,
        // which happens once the write is done.
        final Bundle imageNameId = new Bundle();
        final Handler callbackHandler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            try {
                // The context is held weakly, so a context already gone is reported as a failure
                // instead of being kept alive.
                Context context = contextRef.get();
                if (context == null) {
                    throw new NullPointerException("Null Context");
                }

                final PoemDatabase poemDatabase = new PoemDatabase(context);
                long id;
                try {
                    id = poemDatabase.getRandomPoemId();
                } catch (Throwable e) {
                    // On a query error the database is closed best-effort and the original error
                    // is rethrown; an error from close is swallowed so it cannot hide the first
                    // one.
                    try {
                        poemDatabase.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                poemDatabase.close();
                imageNameId.putLong(ARG_IMAGE_NAME_ID, id);
            } catch (final Throwable e) {
                if (callBack != null) {
                    // Results are posted to the main looper so the callback always runs on the
                    // main thread, as Callback promises.
                    callbackHandler.post(() -> callBack.onResult(false, e, null));
                }
                return;
            }

            if (callBack != null) {
                callbackHandler.post(() -> callBack.onResult(true, null, imageNameId));
            }
        });
        t.start();
    }
    /**
     * Loads an image name id
     *
     */
    public static void loadImageNameId(Context context, final Callback callBack) {
        // Only a weak reference reaches the worker thread, so it does not keep the caller's
        // context alive.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        run(contextRef, callBack);
    }


}
