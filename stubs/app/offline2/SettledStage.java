// Stand-in for the direct executor (Runnable::run) that androidx.profileinstaller.ProfileInstaller
// writes the profile on (renamed app.offline2.SettledStage): runs each task on the calling thread.
package app.offline2;

import java.util.concurrent.Executor;

public final class SettledStage implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
