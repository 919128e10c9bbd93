/*
 * Checks the poem database and reacts to the outcome. VerifyTask holds the activity only weakly
 * and asks PoemDatabase for a verification string, which it compares with VERIFY_OK. A match
 * reports DC_VERIFY_OK to the callback. Any other result clears the stored dbVersion preference,
 * reports DC_DB_RESET and shows a non-cancelable dialog whose only button closes the activity.
 * Both private helpers stop early when the activity is gone or finishing.
 */
package com.dalverex.nebesht.database;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;

public class DatabaseVerifier
{
    /**
     * Both branches build the same non-cancelable dialog with one Exit button that finishes the
     * activity. isReset only chooses the message: the reset text when the preference was cleared,
     * the check text otherwise.
     */
    private static void showVerifyDialog(final BaseActivity activity, final boolean isReset)
    {
        if (activity == null || activity.isFinishing())
            return;
       
        // isDestroyed exists only from API 17, so older devices rely on the isFinishing test
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()){
            return;
        }
        
        if (isReset)
        {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setTitle(R.string.msg_db_verify_cap);
            dlgBuilder.setMessage(activity.getString(R.string.msg_db_verify_reset));
            dlgBuilder.setCancelable(false);
            dlgBuilder.setNeutralButton(R.string.mnu_exit, (dialog, which) -> activity.finish());
            dlgBuilder.show();
        }
        else
        {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setTitle(R.string.msg_db_verify_cap);
            dlgBuilder.setMessage(activity.getString(R.string.msg_db_verify_check));
            dlgBuilder.setCancelable(false);
            dlgBuilder.setNeutralButton(R.string.mnu_exit, (dialog, which) -> activity.finish());
            dlgBuilder.show();
        }
    }
    
    /**
     * Returns true once removal of dbVersion from the default preferences is queued; apply writes
     * asynchronously. False means nothing was removed because the activity or its application
     * context was unavailable.
     */
    private static boolean resetDbVersion(BaseActivity activity)
    {
        if (activity == null || activity.isFinishing())
            return false;
         
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return false;
        
        Context context = activity.getApplicationContext();
        if (context != null)
        {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("dbVersion").apply();
            return true;
        }
        
        return false;
    }
    
    public interface ResultCallback
    {
        void onResult(String result);
    }
        
    public static class VerifyTask extends BackgroundTask<Void, Void, String>
    {
        /**
         * Held weakly so a pending task does not keep a closed activity alive; each use reads it
         * again and handles null.
         */
        private final WeakReference<BaseActivity> activityRef;
        private final ResultCallback callback;
        
        public VerifyTask(BaseActivity activity, ResultCallback callback)
        {
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... voids)
        {
            BaseActivity activity = this.activityRef.get();
            if (activity == null)
                return "";
            
            Context context = activity.getApplicationContext();
            if (context == null)
                return "";
            
            // Any failure, including a collected activity or an exception while opening or
            // verifying, yields an empty string, which onPostExecute treats as a failed check.
            try (PoemDatabase pdb = new PoemDatabase(context))
            {
                return pdb.verifyData2();
            }
            catch (Exception ex)
            {
                return "";
            }            
        }

        @Override
        protected void onPostExecute(String result)
        {
            String dbVerified = "VERIFY_OK";
            String dbResetOk = "DC_DB_RESET";
            String dbVerifyOk = "DC_VERIFY_OK";
            
            // Only a case-insensitive match of VERIFY_OK counts as success; null, empty or any
            // other text takes the reset path.
            if (dbVerified.equalsIgnoreCase(result))
            {
                if (this.callback != null)
                    this.callback.onResult(dbVerifyOk);
            }
            else
            {
                // The preference is cleared before the callback runs and the dialog opens, and the
                // dialog's message depends on whether that clearing happened.
                boolean isRese = resetDbVersion(activityRef.get());
                if (this.callback != null)
                    this.callback.onResult(dbResetOk);
                
                showVerifyDialog(activityRef.get(), isRese);
            }
        }               
    }    
}
