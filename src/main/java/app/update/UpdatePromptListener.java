/*
 * Dialog button handler whose action code picks the response. 0, used by the progress dialog's
 * hide button, stops the download; any other value, such as the 1 used by the prompt's install
 * button, starts installation.
 */
package app.update;

import android.content.DialogInterface;

import androidx.work.impl.WorkManagerImpl;

import java.util.UUID;

public final class UpdatePromptListener implements DialogInterface.OnClickListener {
    public final int action;
    public final UpdateController controller;

    public UpdatePromptListener(UpdateController updateController, int action) {
        this.action = action;
        this.controller = updateController;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateController updateController = this.controller;
        switch (this.action) {
            case 0:
                // Hides the progress dialog and cancels the running download.
                UUID uuid = updateController.workId;
                // Cancelling needs a work id; without one, the observer is still detached and the
                // dialog closed.
                if (uuid != null) {
                    WorkManagerImpl.getInstance(updateController.activity).cancelWorkById(uuid);
                }
                updateController.stopObserving();
                updateController.dismissProgress();
                return;
            default:
                updateController.installUpdate();
                return;
        }
    }
}
