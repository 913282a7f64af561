/*
 * Single-selection counterpart of the multi-file overwrite handler: it walks fileList from
 * position, shows a confirmation dialog for each entry whose exists() returns true, and applies
 * the answer in onPositiveClick before showDialog resumes the scan. When the scan passes the end,
 * the list goes into the intent as "data", the service is started from the application context and
 * the activity finishes. Every dialog message names uploadNames[0], not the current entry.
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

public class SelectOverwriteConfirmDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<Integer> {

    private ArrayList<TransferFile> fileList;
    /**
     * Cached fileList count; refreshed after removals because the loops bound their indices by it.
     */
    private int size;
    private Intent intent;
    private String basePath;
    private boolean download;
    /**
     * Index of the next entry to examine.
     */
    private int position = 0;
    private boolean confirmFlag = false;
    /**
     * Only the first element is read, as the name shown in every dialog, so the array must be
     * non-empty once any dialog appears.
     */
    private String[] uploadNames;


    public SelectOverwriteConfirmDialogHandler(AbstSelectTaskFragment fragment,ArrayList<TransferFile> fileList, Intent intent, String basePath, boolean download, String[] uploadNames) {
        super(fragment);
        this.fileList = fileList;
        size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
        this.uploadNames = uploadNames;
    }


    public void showDialog(){
        // An empty list, e.g. after cancelling at the first entry, finishes the activity without
        // starting the service.
        if(size < 1){
            fragment.getActivity().finish();
        }else{
            int prevPosition = position;
            // prevPosition keeps pace with position, so the scan ends after the last index is
            // checked, or at once when position already starts at or past the end.
            while(prevPosition < size+1){
                if(position < size) {
                    TransferFile file = fileList.get(position);
                    if (file.exists()) {
                        getFileName(file);
                        OverwriteConfirmDialogFragment dialog;
                        if (file.isCollection()) {
                            dialog = OverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_integrate, uploadNames[0]));
                        } else {
                            dialog = OverwriteConfirmDialogFragment.newInstance(fragment.getString(R.string.do_you_want_to_overwrite, uploadNames[0]));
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
                    if(fragment != null) {
                        fragment.getActivity().getApplicationContext().startService(intent);
                        fragment.getActivity().finish();
                    }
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
            boolean upload = fragment instanceof UploadSelectTopFragment;
            String path = upload
                    ? target.getLocalPath() + "/" + target.getName() + "/"
                    :target.getServerPath() + target.getName() + "/";
            // Unlike the multi-file handler, position is not advanced first, so the declined entry
            // matches its own prefix and is removed along with the entries after it that lie under
            // it.
            for(int i = position; i < size; i++) {
                TransferFile file = fileList.get(position);
                String filePath = upload
                        ? file.getLocalPath() + "/" + file.getName()
                        : file.getServerPath() + file.getName();
                // Appending the slash lets the target match itself and keeps a sibling such as
                // "/d/fx" from matching "/d/f/"; e.g. target "/d/" + "f" gives prefix "/d/f/",
                // then "/d/f/g" is removed and "/d/h" stops the loop.
                if(!filePath.endsWith("/")){
                    filePath += "/";
                }
                if(filePath.startsWith(path)){
                    fileList.remove(position);
                } else {
                    break;
                }
            }
            size = fileList.size();
        }else if(resultId == R.id.overwrite_all){//全て上書き
            // Marks every remaining entry and leaves position equal to size, so showDialog starts
            // the service.
            for(int i = position; i < size; i++){
                fileList.get(i).setAllowOverwrite(true);
                position++;
            }
        }else if(resultId == R.id.cancel){//キャンセル
            // The local size shadows the field; the loop removes entries from the end down to
            // position, after which the field equals position.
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
        // A dismissed dialog takes the cancel path.
        onPositiveClick(R.id.cancel);
    }
}
