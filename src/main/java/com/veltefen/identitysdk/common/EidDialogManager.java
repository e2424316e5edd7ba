/*
 * Builds and shows the modal dialogs of an identity-check flow from one shared instance obtained
 * through getInstance: loading spinners, NFC card prompts, face-recognition tips and results,
 * identity and authorization confirmations, and prompts before moving to QR-code or Bluetooth
 * reading. Each prompt kind lives in its own field, and showing it again dismisses the earlier
 * one, builds a fresh AlertDialog from the given context and fills in a custom layout after
 * show(). Button clicks report to the caller's callback first and then dismiss the dialog.
 * dismissAllDialogs closes every prompt dialog but neither loading dialog, and the prompt methods
 * catch and print exceptions instead of throwing.
 */
package com.veltefen.identitysdk.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.inter.CheckCallback;
import com.veltefen.identitysdk.inter.DialogCallback;
import com.veltefen.identitysdk.inter.EidDialogListener;
import com.veltefen.identitysdk.inter.FaceCaptureListener;
import com.veltefen.identitysdk.inter.FaceFailedListener;

public class EidDialogManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process, so the
     * dialog fields below are shared by every caller.
     */
    private static EidDialogManager instance;

    /**
     * Kept between showLoading calls and cleared only by dismissLoading, so the context it was
     * first built with is reused until then.
     */
    private Dialog loadingDialog;
    /**
     * Separate from loadingDialog so a second spinner can be shown and dismissed without affecting
     * the first one or the listener path.
     */
    private Dialog secondaryLoadingDialog;
    private AlertDialog nfcDialog;
    /**
     * When non-null, showLoading and dismissLoading hand the spinner to this listener instead of
     * showing a Dialog of their own.
     */
    private EidDialogListener listener;
    private AlertDialog nfcConfirmDialog;
    private AlertDialog authorizationDialog;
    private AlertDialog confirmDialog;
    private AlertDialog faceDialog;
    private AlertDialog faceSuccessDialog;
    private AlertDialog faceFailedDialog;
    private AlertDialog pendingDialog;
    private AlertDialog blueToothDialog;
    private AlertDialog zxingDialog;

    private EidDialogManager() {
    }

    public static EidDialogManager getInstance() {
        if (instance == null) {
            instance = new EidDialogManager();
        }
        return instance;
    }


    /**
     * 显示加载等待
     */
    public Dialog showLoading(Context context, String message, boolean isCancel) {
        // With a listener present no Dialog is built and null is returned, so callers must not
        // rely on the return value.
        if (listener != null) {
            listener.show();
            return null;
        }

        if (loadingDialog == null) {
            loadingDialog = new Dialog(context, R.style.loading_dialog);
        }
        // The layout is inflated again on every call while the Dialog itself is reused, so a
        // second call just replaces the message view.
        loadingDialog.setCancelable(isCancel);
        View v = LayoutInflater.from(context).inflate(R.layout.common_dialog_loading, null);
        loadingDialog.setContentView(v);
        TextView tipTextView = v.findViewById(R.id.tipTextView);
        tipTextView.setText(message);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * The listener parameter shadows the field of the same name, so every callback here goes to
     * the FaceCaptureListener.
     */
    public void showFaceSuccessDialog(Context context, Bitmap bitmap, FaceCaptureListener listener) {
        try {
            if (faceSuccessDialog == null) {
                faceSuccessDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                // Dismissing the old instance before replacing the reference keeps a stale dialog
                // from staying on screen with no field left pointing at it.
                faceSuccessDialog.dismiss();
                faceSuccessDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            faceSuccessDialog.setCancelable(true);
            // Back-press or an outside tap counts as confirmation, just like the confirm button.
            faceSuccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onConfirm();
                    faceSuccessDialog.dismiss();
                }
            });
            // show() comes before setContentView because AlertDialog installs its own layout when
            // first shown; setting the window content afterwards replaces it.
            faceSuccessDialog.show();
            Window window = faceSuccessDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_face_success);
            window.setGravity(Gravity.CENTER);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            Button btRestart = window.findViewById(R.id.bt_restart);
            ImageView ivClose = window.findViewById(R.id.iv_close);
            ImageView ivPhoto = window.findViewById(R.id.iv_1);
            ivPhoto.setImageBitmap(bitmap);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClose();
                    faceSuccessDialog.dismiss();
                }
            });
            btRestart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRestart();
                    faceSuccessDialog.dismiss();
                }
            });
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onConfirm();
                    faceSuccessDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showZxingDialog(Context context, CheckCallback callback) {
        try {
            // Closes every other prompt first, so this QR-code notice is the only prompt dialog
            // left showing.
            dismissAllDialogs();
            if (zxingDialog == null) {
                zxingDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                zxingDialog.dismiss();
                zxingDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            // Not cancelable, so the user must pick cancel or confirm and one of the two callbacks
            // always runs.
            zxingDialog.setCancelable(false);
            zxingDialog.show();
            Window window = zxingDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_to_zxing);
            TextView tvName = window.findViewById(R.id.tv_name);
            Button btCancel = window.findViewById(R.id.bt_cancel);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            tvName.setText("即将跳转到二维码扫描界面，请确认在人证合一一体机上完成人证合一操作且成功生成二维码。\n如需获取人证合一一体机相关信息，请联系客服。");
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs while the dialog is still showing; dismissal follows once
                    // the callback returns.
                    callback.onCancel();
                    zxingDialog.dismiss();
                }
            });
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    zxingDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示NFC的dialog，消息为空时不显示
     */
    public void showNfcDialog(Context context, String title, String msg, DialogCallback callback) {
        try {
            // A null or empty message returns at once and leaves any NFC dialog already on screen
            // untouched.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            if (nfcDialog == null) {
                nfcDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                nfcDialog.dismiss();
                nfcDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            nfcDialog.setCancelable(true);
            // As with the confirm button, cancelling reports onConfirm, so the caller sees one
            // outcome however the dialog is closed.
            nfcDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onConfirm();
                    nfcDialog.dismiss();
                }
            });
            nfcDialog.show();
            Window window = nfcDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_nfc);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            TextView tvMessage = window.findViewById(R.id.tv_message);
            TextView tvTitle = window.findViewById(R.id.title);
            // With no title given, the layout's own title text stays in place.
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
            tvMessage.setText(msg);
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    nfcDialog.dismiss();
                }
            });
        } catch (Exception e) {
            // If setup fails after show(), the partly built dialog is closed rather than left on
            // screen empty.
            if (nfcDialog != null) {
                nfcDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * 显示 用户确认信息 的dialog
     */
    public void showConfirmDialog(Context context, String name, String idCard, CheckCallback callback) {
        try {
            if (confirmDialog == null) {
                confirmDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                confirmDialog.dismiss();
                confirmDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            // Not cancelable, so only the close icon or the confirm text can end it.
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            Window window = confirmDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_confirm);
            TextView tvConfirm = window.findViewById(R.id.tv_confirm);
            TextView tvName = window.findViewById(R.id.tv_name);
            ImageView ivClose = window.findViewById(R.id.iv_close);

            // Name and ID number go into the message unchanged; a null value shows as the text
            // "null" under Java string concatenation. The leading spaces indent the paragraph.
            String message = "   " + name + "，身份号码" + idCard + "，您正在签署《家政服务员信用信息授权书》，自愿申请为本人建立家政服务员信用记录，请本人再次确认。";
            tvName.setText(message);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCancel();
                    confirmDialog.dismiss();
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    confirmDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the step before face recognition; isSuccess selects the wording for after a card read
     * rather than the plain face-recognition prompt.
     */
    public void showNfcConfirmDialog(Context context, boolean isSuccess, CheckCallback callback) {
        try {
            // Closing the NFC dialog has its own try so a failure there does not stop the confirm
            // dialog from opening.
            if (nfcDialog != null) {
                nfcDialog.dismiss();
            }
        } catch (Exception e) {

        }
        try {
            if (nfcConfirmDialog == null) {
                nfcConfirmDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                nfcConfirmDialog.dismiss();
                nfcConfirmDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            nfcConfirmDialog.setCancelable(false);
            nfcConfirmDialog.show();
            Window window = nfcConfirmDialog.getWindow();
            window.setContentView(R.layout.dialog_nfc_confirm);
            TextView tvConfirm = window.findViewById(R.id.tv_confirm);
            TextView tvTitle = window.findViewById(R.id.tv_title);
            TextView tvNext = window.findViewById(R.id.tv_next);
            ImageView ivClose = window.findViewById(R.id.iv_close);
            // For example, isSuccess true titles the dialog as a successful card read and asks the
            // user to remove the card before going on; false only announces face recognition.
            if (isSuccess) {
                tvTitle.setText("读卡成功");
                tvNext.setText("请移除卡片，点击下一步进入人脸识别");
            } else {
                tvTitle.setText("人脸识别提示");
                tvNext.setText("点击下一步进入人脸识别");
            }
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCancel();
                    nfcConfirmDialog.dismiss();
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    nfcConfirmDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown, and no callback fires, when either bitmap is null; the listener parameter
     * shadows the field of the same name.
     */
    public void showFaceFailedDialog(Context context, boolean isIdCardPhoto, String score, Bitmap avatar, Bitmap face, FaceFailedListener listener) {
        if (avatar == null || face == null) {
            return;
        }
        try {
            if (faceFailedDialog == null) {
                faceFailedDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                faceFailedDialog.dismiss();
                faceFailedDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            faceFailedDialog.setCancelable(false);
            faceFailedDialog.show();
            Window window = faceFailedDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_face_failed);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            Button btRestart = window.findViewById(R.id.bt_restart);
            ImageView avatar1 = window.findViewById(R.id.iv_1);
            ImageView avatar2 = window.findViewById(R.id.iv_2);
            TextView tvMessage = window.findViewById(R.id.tv_message);
            TextView tvCardMessage = window.findViewById(R.id.tv_card_message);

            // isIdCardPhoto compares against the ID card photo, otherwise against the registration photo.
            // score is inserted as given before a percent sign, e.g. "85" shows as 相似度为85%.
            if (isIdCardPhoto) {
                String message = "人证比对相似度为" + score + "%\n" +
                        "身份证照片与本人不符\n" +
                        "请确认为本人操作,如有疑问，请联系客服";
                tvMessage.setText(message);
                tvCardMessage.setText("身份证照片");
            } else {
                String message = "当前照片与注册预留照片不符，相似度" + score + "%\n" +
                        "请确认为本人操作,如有疑问，请联系客服";
                tvMessage.setText(message);
                tvCardMessage.setText("注册时照片");
            }

            // iv_1 shows the reference photo (ID card or registration) and iv_2 the newly captured
            // face, matching the label set above.
            avatar1.setImageBitmap(avatar);
            avatar2.setImageBitmap(face);
            btRestart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restart button asks for another attempt, while the confirm button
                    // reports onRetryFailed to end the attempt as failed.
                    listener.onRetry();
                    faceFailedDialog.dismiss();
                }
            });
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRetryFailed();
                    faceFailedDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示加载等待（不经过 EidDialogListener）
     */
    public Dialog showSecondaryLoading(Context context, String message, boolean isCancel) {
        // Works like showLoading but never consults the listener, so it always builds and returns
        // a real Dialog.
        if (secondaryLoadingDialog == null) {
            secondaryLoadingDialog = new Dialog(context, R.style.loading_dialog);
        }
        secondaryLoadingDialog.setCancelable(isCancel);
        View v = LayoutInflater.from(context).inflate(R.layout.common_dialog_loading, null);
        secondaryLoadingDialog.setContentView(v);
        TextView tipTextView = v.findViewById(R.id.tipTextView);
        tipTextView.setText(message);
        secondaryLoadingDialog.show();
        return secondaryLoadingDialog;
    }

    /**
     * 移除 showSecondaryLoading 显示的加载框
     */
    public void dismissSecondaryLoading() {
        try {
            if (secondaryLoadingDialog != null) {
                // cancel() rather than dismiss(), and the field is cleared so the next call builds
                // the dialog again with the caller's context.
                secondaryLoadingDialog.cancel();
                secondaryLoadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBlueToothDialog(Context context, CheckCallback callback) {
        try {
            // Like the QR-code notice, this clears all other prompt dialogs before showing itself.
            dismissAllDialogs();
            if (blueToothDialog == null) {
                blueToothDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                blueToothDialog.dismiss();
                blueToothDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            blueToothDialog.setCancelable(false);
            blueToothDialog.show();
            Window window = blueToothDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_to_blue_tooth);
            TextView tvName = window.findViewById(R.id.tv_name);
            Button btCancel = window.findViewById(R.id.bt_cancel);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            // The message asks the user to confirm they have a certified Bluetooth card reader and
            // to contact support for details.
            tvName.setText("即将跳转到蓝牙读卡设备人证合一界面，请确认具备已认证的蓝牙读卡设备。\n如需获取蓝牙读卡设备相关信息，请联系客服。");

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCancel();
                    blueToothDialog.dismiss();
                }
            });
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    blueToothDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示 授权 的dialog
     */
    public void showAuthorizationDialog(Context context, String name, String org, CheckCallback callback) {
        try {
            if (authorizationDialog == null) {
                authorizationDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                authorizationDialog.dismiss();
                authorizationDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            authorizationDialog.setCancelable(false);
            authorizationDialog.show();
            Window window = authorizationDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_authorization);
            TextView tvName = window.findViewById(R.id.tv_name);
            Button btCancel = window.findViewById(R.id.bt_cancel);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            // Name and organisation are concatenated into the greeting asking for consent to view
            // personal credit information.
            tvName.setText(name + "你好！现有" + org + "请求查看您的个人信用信息，请予授权确认。");

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCancel();
                    authorizationDialog.dismiss();
                }
            });
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    authorizationDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除 Progress
     */
    public void dismissLoading() {
        try {
            // Mirrors showLoading: with a listener present, only the listener is told and
            // loadingDialog is left as it is.
            if (listener != null) {
                listener.dismiss();
                return;
            }
            if (loadingDialog != null) {
                // Clearing the reference makes the next showLoading build a new Dialog instead of
                // reusing one tied to an older context.
                loadingDialog.cancel();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showFaceDialog(Context context, CheckCallback callback) {
        try {
            if (faceDialog == null) {
                faceDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            } else {
                faceDialog.dismiss();
                faceDialog = new AlertDialog.Builder(context, R.style.loading_dialog).create();
            }
            faceDialog.setCancelable(false);
            faceDialog.show();
            Window window = faceDialog.getWindow();
            window.setContentView(R.layout.dialog_eid_face);
            Button btConfirm = window.findViewById(R.id.bt_confirm);
            TextView tvName = window.findViewById(R.id.tv_name);
            ImageView ivClose = window.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCancel();
                    faceDialog.dismiss();
                }
            });

            // Six numbered tips separated by newlines, with no newline after the last so the text
            // ends without a blank line.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("1、人脸识别期间避免大幅度活动").append("\n");
            stringBuffer.append("2、确保五官清晰，注意面部不要有明显反光").append("\n");
            stringBuffer.append("3、保持人脸在取景框中央位置").append("\n");
            stringBuffer.append("4、摄像头与人脸保持同一水平线").append("\n");
            stringBuffer.append("5、根据语音提示做眨眼操作").append("\n");
            stringBuffer.append("6、正视镜头不要动，保持几秒钟");
            tvName.setText(stringBuffer.toString());
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onConfirm();
                    faceDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses but keeps every prompt reference, so a later show call takes its else branch,
     * dismisses again harmlessly and builds a new instance; the loading dialogs are not touched.
     */
    public void dismissAllDialogs() {
        try {
            // Each dialog has its own try so one failing dismiss does not keep the rest open.
            if (nfcDialog != null) {
                nfcDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (nfcConfirmDialog != null) {
                nfcConfirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (authorizationDialog != null) {
                authorizationDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (faceDialog != null) {
                faceDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (faceSuccessDialog != null) {
                faceSuccessDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (faceFailedDialog != null) {
                faceFailedDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (pendingDialog != null) {
                pendingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (blueToothDialog != null) {
                blueToothDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Last of the prompt dialogs; the loading dialogs need dismissLoading and
            // dismissSecondaryLoading to close them.
            if (zxingDialog != null) {
                zxingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
