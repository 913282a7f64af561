/*
 * Base for fragments that download a file in the background before previewing it. startDownload
 * queues a DownloadWorker through WorkManager, opens a horizontal progress dialog and observes the
 * job's info for the lifetime of the view. Progress data updates the dialog. Output carrying
 * "worker.result" ends the download, which hands the local path to the subclass's onDownloaded or
 * shows an error dialog. The dialog's cancel button stops the job and does follow-up work that
 * depends on the host activity and the concrete fragment type.
 */
package jp.prisalio.sakurapocket.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.worker.DownloadWorker;

public abstract class PreviewTaskFragment extends AbstTaskFragment {

    protected ProgressDialog progressDialog = null;
    /**
     * Holds the id of the latest request only, so the cancel button stops only the most recent
     * download.
     */
    private UUID workerID;
    protected void startDownload(String[] params) {
        Data data = new Data.Builder()
                .putStringArray("params", params)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(DownloadWorker.class)
                .setInputData(data)
                .build();

        workerID = request.getId();

        WorkManager workManager = WorkManager.getInstance(getActivity().getApplicationContext());
        workManager.enqueue(request);

        // The dialog is created before the observer is registered, so updateProgress and
        // onDownloadFinished find progressDialog already set.
        setupProgressDialog();

        // Called on each work state change; the download counts as finished only when the output
        // holds "worker.result".
        workManager.getWorkInfoByIdLiveData(workerID).observe(getViewLifecycleOwner(), workInfo -> {
            Data finished = workInfo.getOutputData();
            if (finished != null && finished.getString("worker.result") != null) {
                onDownloadFinished(finished);
            }

            // Progress is applied on every callback, including the one that reports the finish.
            Data progress = workInfo.getProgress();
            if (progress != null) {
                // If the keys are absent, the defaults 0 and 1 give 0%.
                updateProgress(progress.getLong("worker.progress", 0), progress.getLong("worker.total", 1));
            }
        });
    }

    /**
     * Success is decided by whether a local path is present, not by the value of "worker.result".
     */
    public void onDownloadFinished(Data output) {
        progressDialog.dismiss();

        String path = output.getString("worker.download.local.path");
        if (path != null) {
            onDownloaded(path);
        } else {
            onFailed(output);
        }
    }

    /**
     * Every failure shows the same download_failure message.
     */
    public void onFailed(Data output) {
        int statusCode = output.getInt("worker.http.status", -1);
        showDownloadErrorDialog();
    }

    protected void showDownloadErrorDialog() {
        String message = getResources().getString(R.string.download_failure);
        // All callbacks are empty, so closing the error dialog triggers nothing further.
        showErrorDialog(message, new AbstDialogFragment.DialogListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {

            }

            @Override
            public void onNegativeClick(Void result) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Receives the local path of the downloaded file.
     */
    protected abstract void onDownloaded(String path);

    /**
     * The 0 to 100 range matches the percentage computed in updateProgress. Back and outside
     * touches cannot close the dialog; only its cancel button can.
     */
    protected void setupProgressDialog() {
        Resources resources = context.getResources();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(resources.getString(R.string.processing));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WorkManager
                        .getInstance(getActivity().getApplicationContext())
                        .cancelWorkById(workerID);

                // In ViewfileServerActivity, a WebViewFragment dismisses the dialog and closes
                // itself, and media or audio fragments only dismiss it. In ScrollActivity, the
                // resource list nested in RepositoryManageFragment is refreshed.
                if (getActivity() instanceof ViewfileServerActivity) {
                    ViewfileServerActivity activity = (ViewfileServerActivity) getActivity();
                    if (PreviewTaskFragment.this instanceof WebViewFragment) {
                        progressDialog.dismiss();
                        ((WebViewFragment) PreviewTaskFragment.this).finishFragment(true);
                    } else if (PreviewTaskFragment.this instanceof MediaViewFragment || PreviewTaskFragment.this instanceof AudioViewFragment) {
                        progressDialog.dismiss();
                    }
                } else if (getActivity() instanceof ScrollActivity) {
                    ScrollActivity activity = (ScrollActivity) getActivity();
                    AbstFragment f = (AbstFragment) activity.findFragmentById(R.id.first_content);
                    if (f instanceof RepositoryManageFragment) {
                        RepositoryManageFragment manage = (RepositoryManageFragment) f;
                        f = (AbstFragment) manage.findFragmentById(R.id.fragment_container);
                        if (f instanceof RepositoryResourceListFragment) {
                            ((RepositoryResourceListFragment) f).updateList();
                        }
                    }
                }
            }

        });
        progressDialog.show();
    }

    private void updateProgress(long progress, long total) {
        progressDialog.setMax(100);
        // Dividing as double avoids integer truncation; 512 of 2048 bytes gives 0.25 × 100 = 25%.
        int percent = (int) ((double) progress / total * 100);
        progressDialog.setProgress(percent);
        StringBuilder builder = new StringBuilder();
        builder.append(StringUtils.sizeFormat(progress));
        builder.append(" / ");
        builder.append(StringUtils.sizeFormat(total));
        // Replaces the default number text with formatted sizes in the form "done / total".
        progressDialog.setProgressNumberFormat(builder.toString());
    }

}
