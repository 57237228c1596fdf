/*
 * Runs database and shared-preference backup and restore as tasks hosted in a WorkerFragment with
 * progress UI. Each entry point builds a Task that does the file work and returns a Bundle with a
 * success flag under KEY_RET, plus a Callback that reads that flag and shows a toast. Both tasks
 * close the database helper before touching the database file. Restore also reloads the helper,
 * clears the persistent-app table, and reloads the server's database afterwards.
 * checkBackupAvailable and getBackupPath are synchronous helpers over the same backup folder.
 */
package com.privenex.hibernatos.backup;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BackupHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.StorageHelper;
import com.privenex.taflib.utils.WorkerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupUtil {
    /**
     * Fragment tags under which the backup and restore workers are registered with the
     * FragmentManager.
     */
    private static String TAG_BACKUP = "tagBackup";
    private static String TAG_RESTORE = "tagRestore";
    /**
     * Bundle key shared by each task and its callback: the task writes the success flag under it
     * and onTaskFinished reads it back.
     */
    private static String KEY_RET = "keyRet";
    /**
     * Subfolder name passed to every BackupHelper call, so export, import and the existence check
     * all use the same location.
     */
    private static String BACKUP_FOLDER = "backup";

    /**
     * Starts the backup and returns the worker even when start throws; in that case it stops the
     * worker and shows the failure toast first.
     */
    public static WorkerFragment backup(final Context ctx, FragmentManager fm){
        WorkerFragment workerFragment = new WorkerFragment();
        workerFragment.enableProgressUi(true);
        workerFragment.setTask(new WorkerFragment.Task() {
            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle args) {
                LogHelper.log("AsyncTaskFragment : run ");
                boolean success = true;

                try {
                    // Closes the database before exporting, so the file is copied with no open
                    // connection through this helper.
                    App.getDbHelper().close();
                    success = BackupHelper.exportDatabase(ctx, BACKUP_FOLDER, DbHelper.DATABASE_NAME);
                    // The short-circuit && skips the preference export when the database export
                    // already failed.
                    success = success && BackupHelper.exportSharedPreferences(ctx, BACKUP_FOLDER, SettingsHelper.i());

                }
                catch (Exception ex){
                    LogHelper.logx(ex);
                    success = false;
                }


                Bundle bundle = new Bundle();
                bundle.putBoolean(KEY_RET, success);
                return bundle;
            }

        });

        workerFragment.setCallback(new WorkerFragment.Callback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onTaskFinished(Bundle result) {
                // getBoolean returns false when the key is missing, which is treated like a
                // failure.
                boolean success = result.getBoolean(KEY_RET);

                // The folder path is filled into the success string; getBackupPath gives "" if the
                // path cannot be resolved.
                String location = getBackupPath(ctx);

                String msg = ctx.getResources().getString(R.string.msg_success_backupCompleted, location);

                if(success){
                    MsgHelper.toastSlow(ctx, msg);
                }
                else {
                    MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
                }
            }
        });
        try {
            workerFragment.start(fm, TAG_BACKUP, null);

        }
        catch (Exception ex){
            workerFragment.stop();
            LogHelper.logx(ex);
            MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
        }

        return workerFragment;
    }

    /**
     * Returns true only when both the database file and the preferences file are present in the
     * backup folder; any exception is logged and yields false.
     */
    public static boolean checkBackupAvailable(Context ctx){
        boolean exists = false;
        try {
              boolean dbExists = BackupHelper.checkImportDbExists(ctx, BACKUP_FOLDER, DbHelper.DATABASE_NAME);
              boolean prefExists = BackupHelper.checkImportPrefsExist(ctx, BACKUP_FOLDER, SettingsHelper.i().getName());

              exists = dbExists && prefExists;
        }
        catch (Exception ex){
            LogHelper.logx(ex);
        }

        return exists;
    }

    /**
     * Joins the app-named storage directory with BACKUP_FOLDER, e.g. a storage dir "D" gives
     * "D/backup"; returns "" when the lookup throws.
     */
    public static String getBackupPath(Context ctx){
        String path = "";
        try {
            String dir = StorageHelper.getStorageDir(AppHelper.getAppName(ctx));
            path = new File(dir, BACKUP_FOLDER).getPath();
        }
        catch (Exception ex){
            LogHelper.logx(ex);
        }

        return path;
    }

    /**
     * Follows the same flow as backup. successCallback may be null; otherwise it is posted through
     * AppHelper.postOnUi only after a successful restore.
     */
    public static WorkerFragment restore(final Context ctx, FragmentManager fm, final Runnable successCallback){
        WorkerFragment workerFragment = new WorkerFragment();
        workerFragment.enableProgressUi(true);
        workerFragment.setTask(new WorkerFragment.Task() {
            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle args) {
                LogHelper.log("AsyncTaskFragment : run ");

                boolean success = true;

                try {

                    // Only the CustomAppDB and ExceptionAppDB tables are described to the import.
                    // PersistentAppDB is left out and is cleared below, whether or not the import
                    // succeeded.
                    BackupHelper.TableSchema[] schema = new BackupHelper.TableSchema[]{
                            new BackupHelper.TableSchema(CustomAppDB.TABLE_NAME, CustomAppDB.getColumns())
                            , new BackupHelper.TableSchema(ExceptionAppDB.TABLE_NAME, ExceptionAppDB.getColumns())

                    };

                    // Closes before replacing the database and reloads right after, so later
                    // queries go through a fresh helper that opens the imported file.
                    App.getDbHelper().close();
                    success = BackupHelper.importDatabase(ctx, BACKUP_FOLDER, DbHelper.DATABASE_NAME, schema);
                    App.getDbHelper().reloadInstance();

                    PersistentAppDB.deleteAll();


                    // These keys are handed to the preference import as a skip list: first-run,
                    // upgrade, version-code, database-initialised and server-activation state.
                    List<String> skipPrefsList = new ArrayList<>();
                    skipPrefsList.add(SettingsHelper.KEY_PREF_APP_UPGRADED);
                    skipPrefsList.add(SettingsHelper.KEY_PREF_DB_INITIALIZED);
                    skipPrefsList.add(SettingsHelper.KEY_PREF_VERSION_CODE);
                    skipPrefsList.add(SettingsHelper.KEY_PREF_FIRST_TIME);
                    skipPrefsList.add(SettingsHelper.KEY_PREF_UI_FIRST_TIME);
                    skipPrefsList.add(SettingsHelper.KEY_PREF_ACTIVATE_SERVER);

                    // As in backup, preferences are imported only when the database import
                    // succeeded.
                    success = success && BackupHelper.importSharedPreferences(ctx, BACKUP_FOLDER, SettingsHelper.i(), skipPrefsList);

                }
                catch (Exception ex){
                    LogHelper.logx(ex);

                    success = false;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean(KEY_RET, success);
                return bundle;
            }



        });

        workerFragment.setCallback(new WorkerFragment.Callback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onTaskFinished(Bundle result) {
                boolean success = result.getBoolean(KEY_RET);

                // Runs on success and failure alike, before the toast.
                ServerManager.reloadDB();
                if(success){
                    MsgHelper.toastSlow(ctx, R.string.msg_success_restoreCompleted);
                    if(successCallback != null){
                        AppHelper.postOnUi(ctx, successCallback);
                    }

                }
                else {
                    MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);

                }

            }
        });
        try {
            workerFragment.start(fm, TAG_RESTORE, null);
        }
        catch (Exception ex){
            workerFragment.stop();
            LogHelper.logx(ex);
            MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
        }

        return workerFragment;
    }

}
