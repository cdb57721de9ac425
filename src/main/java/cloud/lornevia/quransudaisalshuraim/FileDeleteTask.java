package cloud.lornevia.quransudaisalshuraim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // delete() is evaluated before &&, so every file is still tried after one fails. The
            // result is false if any delete failed, and true when no paths are given.
            successful = new File(path).delete() && successful;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // Runs on the main thread after doInBackground.
        callback.onResult(successful);
    }
}
