/*
 * Walks a list of files to transfer, asks about each one that already exists whether to overwrite
 * it, and then starts the transfer service with the list. position marks the next file to examine
 * and size the files still in play. showDialog steps position past files that need no question,
 * shows one confirmation and returns; onPositiveClick records the answer and calls showDialog
 * again. Choosing cancel, or cancelling the dialog, drops the undecided files so only those
 * already decided are sent.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import android.content.Intent;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.OverwriteConfirmDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstDialogHandler;
import jp.prisalio.sakurapocket.service.TransferFile;

public class OverwriteConfirmDialogHandler extends AbstDialogHandler
                                                  implements
                                                  AbstDialogFragment.DialogListener<Integer> {

    private final ArrayList<TransferFile> fileList;
    private final Intent intent;
    private final String basePath;
    private final boolean download;
    /**
     * Starts as the list length and drops to position on cancel, matching the trimmed list.
     */
    private int size;
    private int position = 0;
    /**
     * Set once any confirmation has been shown, which tells an empty list apart from one the user
     * cancelled down to nothing.
     */
    private boolean confirmFlag = false;

    public OverwriteConfirmDialogHandler(AbstTaskFragment fragment,
            ArrayList<TransferFile> fileList, Intent intent,
            String basePath, boolean download) {
        super(fragment);

        this.fileList = fileList;
        this.size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
    }

    public void showDialog() {
        // An empty list only closes the progress dialog; the upload error dialog appears only if
        // no confirmation was ever shown, so cancelling at the first file ends quietly.
        if (size < 1) {
            fragment.withoutFailDismissProgressDialog();
            if (!confirmFlag) {
                showUploadErrorDialog();
            }
            return;
        }

        // The loop runs up to size inclusive so that, once every file is decided, a pass still
        // reaches the start-service branch. Example with size 3 where only the second file exists:
        // i=0 moves position to 1 and i=1 shows the dialog; after the answer position is 2, i=2
        // moves it to 3, and since 2 >= size - 1 the service starts.
        for (int i = position; i < size + 1; i++) {
            if (i < size) {
                TransferFile file = fileList.get(i);
                if (file.exists()) {
                    // 上書き確認対象
                    String name = getFileName(file);
                    OverwriteConfirmDialogFragment dialog;
                    if (file.isCollection()) {
                        dialog = OverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_integrate,
                                        name));
                    } else {
                        dialog = OverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_overwrite,
                                        name));
                    }
                    dialog.setDialogListener(this);
                    fragment.withoutFailDismissProgressDialog();
                    // ダイアログ表示前にfalseに決まっているため、表示＝Confirmダイアログ表示ということにできる
                    confirmFlag = true;
                    fragment.showDialog(dialog, "overwrite_confirm_dialog");
                    return;
                } else {
                    position++;
                }
            }

            if (i >= size - 1) {
                // 上書き確認をすべて終わらせた、もしくは上書き確認対象でなかった場合
                intent.putExtra("data", fileList);
                fragment.withoutFailDismissProgressDialog();
                fragment.showProgressDialog(null);
                fragment.getActivity().startService(intent);
                return;
            }
        }
    }

    /**
     * Builds the path shown in the question: base path, local path and name for downloads; server
     * path and name joined by exactly one slash for uploads.
     */
    protected String getFileName(TransferFile file) {
        String name;
        if (download) {
            name = basePath + file.getLocalPath() + file.getName();
        } else {
            if (file.getServerPath().endsWith("/")) {
                name = file.getServerPath() + file.getName();
            } else {
                name = file.getServerPath() + "/" + file.getName();
            }
        }
        return name;
    }

    @Override
    public void onPositiveClick(Integer result) {
        // result is the id of the choice made in the confirmation dialog; each branch moves
        // position past the files it decides.
        if (result == R.id.yes) {
            // 上書きの許可
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(true);
            fileList.set(position, file);
            position++;
        } else if (result == R.id.no) {
            // 上書きを許可しない
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            fileList.set(position, file);
            position++;
        } else if (result == R.id.overwrite_all) {
            // 残り全てファイルの上書きを許可
            for (int i = position; i < size; i++) {
                TransferFile file = fileList.get(i);
                file.setAllowOverwrite(true);
                fileList.set(i, file);
                position++;
            }
        } else if (result == R.id.cancel) {
            // 中断を選択された場合、残りのファイル情報を削除する
            int p = size - 1;
            for (int i = p; i >= position; i--) {
                fileList.remove(i);
                size = position;
            }
        }

        // ファイル情報を更新し、次のファイル名で再出力
        showDialog();
    }

    @Override
    public void onNegativeClick(Integer result) {
        // Do nothing
    }

    @Override
    public void onCancel() {
        // Cancelling the dialog counts as the cancel choice, ending the questions and trimming the
        // undecided files.
        onPositiveClick(R.id.cancel);
    }
}
