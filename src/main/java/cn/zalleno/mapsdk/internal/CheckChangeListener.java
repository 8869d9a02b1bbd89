/*
 * Checkbox listener with two modes. Mode 0 enables the inspection dialog's reason spinner only
 * when the box is checked and the dialog is not busy, matching setBusy. Any other mode stores the
 * road-upload switch in preferences and then schedules or cancels the upload job.
 */
package cn.zalleno.mapsdk.internal;

public final class CheckChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int n;
    public final Object obj;

    public CheckChangeListener(int i, Object obj) {
        this.n = i;
        this.obj = obj;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean z) {
        int i = this.n;
        switch (i) {
            case 0:
                BuildingInspectionDialog buildingInspectionDialog = (BuildingInspectionDialog) this.obj;
                buildingInspectionDialog.reasonSpinner.setEnabled(z && !buildingInspectionDialog.busy);
                break;
            default:
                android.content.Context ctx = (android.content.Context) this.obj;
                // apply() writes the preference asynchronously; the job is scheduled or cancelled
                // straight after, without waiting for the write.
                ctx.getSharedPreferences("road-upload", 0).edit().putBoolean("enabled", z).apply();
                boolean enabled = z;
                if (enabled) {
                    MapUtils.scheduleRoadUpload(ctx);
                } else {
                    // JobScheduler cancels by job ID, so this removes only a job registered under
                    // this same fixed ID.
                    ctx.getSystemService(android.app.job.JobScheduler.class).cancel(5920850);
                }
                break;
        }
    }
}
