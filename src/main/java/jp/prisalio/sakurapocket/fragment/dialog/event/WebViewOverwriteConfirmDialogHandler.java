/*
 * Asks, one file at a time, whether a transfer may overwrite or merge into a target that exists,
 * then starts the transfer service with the files that are left. showDialog walks fileList from
 * position, skips entries whose exists() is false, and stops at the first one that exists to show
 * a confirm dialog. The reply either advances position or cuts the list short, then calls
 * showDialog again. Once position is past the end, the list goes into the intent's "data" extra
 * and the service starts.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import android.content.Intent;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.WebViewOverwriteConfirmDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstDialogHandler;
import jp.prisalio.sakurapocket.service.TransferFile;

public class WebViewOverwriteConfirmDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Integer> {
    /**
     * Edited in place: accepted entries are flagged and refused ones are removed. This same list
     * object is the one put into the intent.
     */
    private final ArrayList<TransferFile> fileList;
    /**
     * Number of entries still kept; on refusal it is cut back to position, which can be zero.
     */
    private int size;
    private int position = 0;
    private final Intent intent;
    private final String basePath;
    private final boolean download;
    /**
     * Set once any dialog has been shown. An originally empty list then gets the error dialog,
     * while a list emptied by refusal returns silently.
     */
    private boolean confirmFlag = false;

    public WebViewOverwriteConfirmDialogHandler(AbstTaskFragment fragment, ArrayList<TransferFile> fileList, Intent intent, String basePath, boolean download) {
        super(fragment);
        this.fileList = fileList;
        size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
    }

    public void showDialog() {
        if(size<1) {
            if(!confirmFlag) {
                fragment.dismissProgressDialog();
                showDownloadErrorDialog();
            }
            return;
        }

        // The loop runs up to size inclusive, so a pass still happens when position equals size,
        // for example after the last file is accepted; that pass only starts the service. With
        // size 3 and no existing files, position reaches 3 at i = 2, which starts it.
        for(int i=position ; i < (size+1) ; i++ ) {
            if(position<size) {
                TransferFile file = fileList.get(position);
                if(file.exists()) {
                    String fileName = this.getFileName(file);
                    WebViewOverwriteConfirmDialogFragment dialog;
                    if(file.isCollection()) {
                        dialog = WebViewOverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_integrate, fileName));
                    } else {
                        dialog = WebViewOverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_overwrite, fileName));
                    }
                    dialog.setDialogListener(new AbstDialogFragment.DialogListener<Integer>() {
                        @Override
                        public void onPositiveClick(Integer result) {
                            TransferFile updateFile = fileList.get(position);
                            updateFile.setAllowOverwrite(true);
                            fileList.set(position, updateFile);
                            position++;
                            WebViewOverwriteConfirmDialogHandler.this.showDialog();
                        }

                        @Override
                        public void onNegativeClick(Integer result) {
                            // Removal goes from the end so lower indices stay valid, keeping only
                            // the files before the refused one. Refusing at position 0 empties the
                            // list, and showDialog then returns without starting the service.
                            for(int i = size - 1; i >= position; i--) {
                                fileList.remove(i);
                                size = position;
                            }
                            fragment.dismissProgressDialog();
                            WebViewOverwriteConfirmDialogHandler.this.showDialog();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    confirmFlag = true;
                    fragment.showDialog(dialog, "overwrite_confirm_dialog");
                    // showDialog resumes from position when the dialog's reply calls it again.
                    break;
                }
                position++;
            }
            if(i>=size-1) {
                intent.putExtra("data", fileList);
                fragment.getActivity().startService(intent);
                break;
            }
        }
    }

    /**
     * Builds the path shown in the dialog. Downloads join basePath, local path and name as they
     * are. Uploads add a slash only when the server path lacks one, so "/docs" and "/docs/" both
     * give "/docs/a.txt".
     */
    protected String getFileName(TransferFile file) {
        String name;
        if(download) {
            name = basePath+file.getLocalPath()+file.getName();
        } else {
            if(file.getServerPath().endsWith("/")) {
                name = file.getServerPath()+file.getName();
            } else {
                name = file.getServerPath()+"/"+file.getName();
            }
        }
        return name;
    }


    /**
     * Maps button ids: yes accepts the current file, while no and cancel keep only the files
     * before it. overwrite_all flags every remaining file without checking exists(). Each case
     * then re-enters showDialog.
     */
    @Override
    public void onPositiveClick(Integer result) {
        if(result==R.id.yes) {
            TransferFile updateFile = fileList.get(position);
            updateFile.setAllowOverwrite(true);
            fileList.set(position, updateFile);
            position++;
        } else if(result==R.id.no) {
            for(int i = size - 1; i >= position; i--) {
                fileList.remove(i);
                size = position;
            }
            fragment.dismissProgressDialog();
        } else if(result==R.id.overwrite_all) {
            for(int i = position; i < size; i++) {
                TransferFile updateFile = fileList.get(position);
                updateFile.setAllowOverwrite(true);
                fileList.set(position, updateFile);
                position++;
            }
        } else if(result==R.id.cancel) {
            for(int i = size - 1; i >= position; i--) {
                fileList.remove(i);
                size = position;
            }
            fragment.dismissProgressDialog();
        }
        this.showDialog();
    }

    @Override
    public void onNegativeClick(Integer result) {
    }

    @Override
    public void onCancel() {
        // Dismissing the dialog counts as pressing the cancel button.
        onPositiveClick(R.id.cancel);
    }
}
