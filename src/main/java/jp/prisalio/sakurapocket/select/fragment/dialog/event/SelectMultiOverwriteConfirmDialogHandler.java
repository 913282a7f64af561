/*
 * Walks a transfer list and, for each entry whose exists() returns true, asks whether to overwrite
 * it, or to merge it when it is a collection, before the transfer service starts. showDialog scans
 * forward from position and shows one dialog with this handler as its listener; onPositiveClick
 * applies the answer, may drop entries, and calls showDialog again. When the scan passes the end,
 * the list goes into the intent as "data", the service starts and the activity finishes.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog.event;

import android.content.Intent;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.OverwriteConfirmDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.UploadSelectTopFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.base.AbstSelectDialogHandler;
import jp.prisalio.sakurapocket.service.TransferFile;

/**
 * 複数ファイルの上書き確認ダイアログハンドラ
 */
public class SelectMultiOverwriteConfirmDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<Integer> {

    /** 対象となるファイルリスト */
    private final ArrayList<TransferFile> fileList;
    /** 対象となるファイル件数 */
    private int size;
    /** サービスを起動するインテント */
    private final Intent intent;
    /** ローカルパスの基準となるパス(ダウンロードの場合のみ使用) */
    private final String basePath;
    /** ダウンロードかアップロードか */
    private final boolean download;
    /** 上書き確認対象のファイルの位置 */
    private int position = 0;
    /** 確認ダイアログを表示したかのフラグ */
    private boolean confirmFlag = false;

    /**
     * コンストラクタ
     * @param fragment リスナーのフラグメント
     * @param fileList 対象となるファイルリスト
     * @param intent サービス起動用インテント
     * @param basePath パス(ダウンロードの場合のみ使用)
     * @param download ダウンロードの場合は true アップロードの場合は false
     */
    public SelectMultiOverwriteConfirmDialogHandler(AbstSelectTaskFragment fragment,ArrayList<TransferFile> fileList, Intent intent, String basePath, boolean download) {
        super(fragment);
        this.fileList = fileList;
        // size caches the list's count; it is refreshed after removals because showDialog and the
        // loops bound their indices by it.
        size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
    }


    public void showDialog(){
        // An empty list, for example after cancelling at the first entry, closes the activity
        // without starting the service.
        if(size < 1){
            fragment.getActivity().finish();
        }else{
            int prevPosition = position;
            // prevPosition keeps pace with position, so the scan ends after the last index; e.g.
            // three missing entries from position 0 reach prevPosition 2 >= 2 on the third pass,
            // which starts the service.
            while(prevPosition < size+1){
                if(position < size) {
                    TransferFile file = fileList.get(position);
                    if (file.exists()) {
                        String fileName = getFileName(file);
                        OverwriteConfirmDialogFragment dialog;
                        if (file.isCollection()) {
                            dialog = OverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_integrate, fileName));
                        } else {
                            dialog = OverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_overwrite, fileName));
                        }
                        dialog.setDialogListener(this);
                        fragment.dismissProgressDialog();
                        confirmFlag = true;
                        fragment.showDialog(dialog, "overwrite_confirm_dialog");
                        return;
                    } else {
                        position++;
                    }
                }

                /* 再度ダイアログが表示されなければ処理を終了 */
                if(prevPosition >= size - 1){
                    fragment.dismissProgressDialog();
                    intent.putExtra("data", fileList);
                    fragment.getActivity().startService(intent);

                    fragment.getActivity().finish();
                    return;
                }
                prevPosition++;
            }
        }
    }

    /**
     * ファイル名を取得する
     * @param file 対象となるファイル情報
     * @return ローカルダウンロードの場合は basePath + localPath + name サーバアップロードの場合 は serverPath + name を
     */
    protected String getFileName(TransferFile file){

        // For uploads a slash is inserted only when the server path lacks one, e.g. "/a" and "b"
        // give "/a/b".
        return download?
        basePath +file.getLocalPath() + file.getName():
        (file.getServerPath().endsWith("/")? file.getServerPath() + file.getName():file.getServerPath() + "/" + file.getName());
    }

    @Override
    public void onPositiveClick(Integer resultId) {
        if(resultId == R.id.yes){//上書きする
            fileList.get(position).setAllowOverwrite(true);
            position++;
        }else if(resultId == R.id.no){//上書きしない
            TransferFile target = fileList.get(position);
            target.setAllowOverwrite(false);
            // The upload or download choice here comes from the fragment's type, not from the
            // download field.
            boolean upload = fragment instanceof UploadSelectTopFragment;
            String path = upload
                    ? target.getLocalPath() + "/" + target.getName() + "/"
                    :target.getServerPath() + target.getName() + "/";
            position++;
            // Removes the following entries while their path starts with the declined path plus a
            // slash, stopping at the first mismatch; each removal shifts the next entry into
            // position, so that index is read on every pass.
            for(int i = position; i < size; i++) {
                TransferFile file = fileList.get(position);
                String filePath = upload
                        ? file.getLocalPath() + "/" + file.getName()
                        : file.getServerPath() + file.getName();
                if(filePath.startsWith(path)){
                    fileList.remove(position);
                } else {
                    break;
                }
            }
            size = fileList.size();
        }else if(resultId == R.id.overwrite_all){//全て上書き
            while(position < size){
                fileList.get(position).setAllowOverwrite(true);
                position++;
            }
        }else if(resultId == R.id.cancel){//キャンセル
            // Drops every entry from position to the end and sets size to position, so showDialog
            // then starts the service with only the entries already answered, e.g. size 5 at
            // position 2 keeps indices 0 and 1.
            int size = this.size-1;
            while(size >= position){
                fileList.remove(size);
                this.size = position;
                size--;
            }
        }
        showDialog();
    }

    @Override
    public void onNegativeClick(Integer resultId) {

    }

    @Override
    public void onCancel() {
        // Dismissing the dialog is treated like the cancel button.
        onPositiveClick(R.id.cancel);
    }
}
