/*
 * Previews the first page of a PDF kept under the cache directory as a zoomable bitmap, then leads
 * the user from a confirm dialog to a face check. Each outcome is reported through the static
 * PdfSignCallback. initView reads the name, code and appeidcode extras, opens the file through
 * openFile, sizes a bitmap with createRenderConfig at scale 2 and draws page 0 into it. The face
 * check's success, failure or cancel each reaches the callback and closes the screen. The back
 * arrow and the back key report onCancel, and onDestroy dismisses dialogs and closes the renderer.
 */
package com.veltefen.identitysdk.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.common.AuthFlowManager;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.common.PdfFileUtils;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.CheckCallback;
import com.veltefen.identitysdk.inter.PdfSignCallback;
import com.veltefen.identitysdk.pdflib.PinchImageView;
import com.veltefen.identitysdk.pdflib.render.PageRenderer;
import com.veltefen.identitysdk.pdflib.render.RenderConfig;
import com.veltefen.identitysdk.pdflib.render.SimplePageRenderer;
import com.veltefen.identitysdk.ui.view.TitleBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class EidPdfActivity extends BaseActivity {

    private TitleBar titleBar;
    private String pdfPath;

    private PinchImageView imageView;

    private TextView confirmText;

    private PageRenderer pageRenderer;
    private PdfRenderer renderer;
    /**
     * pageIndex and pageCount are never changed in this class, so only the first page is measured
     * and rendered; scale turns page size in points into bitmap pixels.
     */
    private int pageIndex = 0;
    private int pageCount = 1;
    private float scale = 2;
    private String userName;
    private String idCode;
    private String appEidCode;

    /**
     * 预览pdf页面，确认授权流程回调
     */
    private static PdfSignCallback callback;
    /**
     * Static so it can be set before the activity starts; load and face-check results are reported
     * through it directly, so it must be set before launch.
     */
    public static void setCallback(PdfSignCallback callback) {
        EidPdfActivity.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eid_pdf;
    }

    /**
     * PdfRenderer allows only one open page at a time, so each caller here closes its page before
     * another is opened.
     */
    protected PdfRenderer.Page openPage(PdfRenderer renderer, int pageIndex) {
        return renderer.openPage(pageIndex);
    }

    protected ParcelFileDescriptor openFile(String path) throws FileNotFoundException {
        // Existing files open directly, relative paths resolve against the cache dir, anything else goes through the content resolver
        File pathFile = new File(path);
        ParcelFileDescriptor fileDescriptor;
        if (pathFile.exists()) {
            fileDescriptor = ParcelFileDescriptor.open(pathFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            if (this.isRelativePath(path)) {
                fileDescriptor = ParcelFileDescriptor.open(new File(getCacheDir(), path), ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                URI uri = URI.create(String.format("file://%s", path));
                fileDescriptor = this.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "r");
            }
        }
        return fileDescriptor;
    }

    protected RenderConfig createRenderConfig(PdfRenderer renderer, float scale) {
        // The page is opened only to read its size and is closed before returning, so initView can
        // open page 0 afterwards.
        PdfRenderer.Page page = openPage(renderer, pageIndex);
        RenderConfig pdfDocumentArgs = new RenderConfig();
        pdfDocumentArgs.setScale(scale);
        pdfDocumentArgs.setPageCount(this.pageCount);
        // Example: a 595 by 842 point page at scale 2 gives a 1190 by 1684 pixel target; the int
        // cast drops any fraction.
        pdfDocumentArgs.setWidth((int) (page.getWidth() * scale));
        pdfDocumentArgs.setHeight((int) (page.getHeight() * scale));
        page.close();
        return pdfDocumentArgs;
    }

    @Override
    protected void initView() {
        titleBar = findViewById(R.id.titlebar);
        imageView = findViewById(R.id.image);
        confirmText = findViewById(R.id.tv_confirm);
        titleBar.setLeftImageResource(R.drawable.eid_icon_back);
        titleBar.setBackgroundColor(Color.parseColor("#f1f1f1"));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
                finish();
            }
        }); //设置标题文本
        titleBar.setTitle("授权书预览");
        titleBar.setTitleSize(17f);
        titleBar.setTitleColor(Color.parseColor("#333333"));
        // Name and code are shown in the confirm dialog and appeidcode goes to the face check; a
        // missing extra reads as null.
        userName = getIntent().getStringExtra("name");
        idCode = getIntent().getStringExtra("code");
        appEidCode = getIntent().getStringExtra("appeidcode");

        try {
            // An empty or null path means there is no document: onPrepared gets two nulls, and the
            // return skips rendering and the confirm listener.
            if(TextUtils.isEmpty(PdfFileUtils.getPdfPath(getCacheDir().getAbsolutePath()))){
                callback.onPrepared(null, null);
                finish();
                return;
            }else{
                pdfPath = PdfFileUtils.getPdfPath(getCacheDir().getAbsolutePath());
            }
            // Kept in a field so onDestroy can close it; the renderer takes the descriptor from
            // openFile and closes it along with itself.
            renderer = new PdfRenderer(openFile(pdfPath));
            RenderConfig config = createRenderConfig(renderer, scale);
            pageRenderer = new SimplePageRenderer(config);
            PdfRenderer.Page currentPage = renderer.openPage(0);
            Bitmap bitmap = pageRenderer.renderPage(0);
            // With a null clip and a null transform the page is scaled to fill the whole bitmap,
            // whose size came from createRenderConfig.
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageBitmap(bitmap);
            currentPage.close();
        } catch (IOException e) {
            // finish() does not leave this method, so the confirm listener below is still attached
            // after a load failure.
            callback.onPrepareFailed(FlowConstants.CODE_AUTHORIZE_STEP_4);
            finish();
        }
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The face check starts from the dialog's onConfirm branch. onCancel (the close
                // icon) takes no action.
                EidDialogManager.getInstance().showConfirmDialog(EidPdfActivity.this, userName,idCode, new CheckCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        AuthFlowManager.getInstance().startFaceVerify(EidPdfActivity.this, appEidCode, false, null, FlowConstants.ERROR_SIGN_FACE, false, new AuthCallback() {
                            @Override
                            public void onSuccess(String image, String idNumber) {
                                // Only the captured image is forwarded; idNumber is not passed on.
                                callback.onPrepared(image, null);
                                finish();
                            }

                            @Override
                            public void onFailed() {
                                callback.onPrepareError();
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                callback.onCancel();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * A path without a leading slash counts as relative: "auth.pdf" resolves under the cache dir,
     * "/data/x.pdf" does not, and an empty string counts as relative.
     */
    protected boolean isRelativePath(String path) {
        return !path.startsWith("/");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses every dialog so none outlives this activity's window, and closes the document.
        EidDialogManager.getInstance().dismissAllDialogs();
        // Null when initView returned before creating it or the constructor threw.
        if (renderer != null) {
            renderer.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true so the back key is consumed here, reporting cancel as the back arrow does;
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if(callback != null){
                    callback.onCancel();
                }
                finish();
            }return true;
        }return super.onKeyDown(keyCode, event);
    }

}
