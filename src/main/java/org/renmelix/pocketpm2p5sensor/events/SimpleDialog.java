/*
 * Shows an alert with a fixed title and message and no buttons, and dismisses itself when the
 * fragment pauses.
 */
package org.renmelix.pocketpm2p5sensor.events;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

//DialogFragment の継承クラスを定義
public class SimpleDialog extends DialogFragment {

    // ダイアログインスタンスの生成
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle("タイトル")
            .setMessage("メッセージ")
            .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here means the dialog is not showing when the screen comes back.
        dismiss();
    }

}
