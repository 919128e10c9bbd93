package com.dalverex.nebesht;

import com.dalverex.nebesht.util.DatabaseCopier;

/**
 * Forwards each progress value from the copy listener to the owning unzip task.
 */
public final class HostIndexListener implements DatabaseCopier.CopyListener {
    public final MainActivity.DataUnzipTask owner;

    public HostIndexListener(MainActivity.DataUnzipTask task) {
        this.owner = task;
    }

    @Override
    public final void onProgress(int progress) {
        this.owner.publishProgress(progress);
    }
}
