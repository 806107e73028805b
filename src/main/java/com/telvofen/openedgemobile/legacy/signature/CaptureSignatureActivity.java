/*
 * Collects an optional tip and a finger-drawn signature, uploads them, and closes with a result
 * code. onCreate either hosts TipFragment in a generated container or shows the pad at once; the
 * fragment's callbacks set amount and then replace the whole content with the pad. Accept turns
 * the pad into a bitmap in TransactionSettings and starts the upload, whose outcome returns
 * through uploadHandler. Every exit, whether back, Cancel or an upload result, goes through
 * finishCapture.
 */
package com.telvofen.openedgemobile.legacy.signature;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

/**
 * Started for a result after an approval that asks for a signature. When the client prompts for a
 * tip, TipFragment comes first. The customer then signs with a finger; the signature becomes
 * TransactionSettings.signatureImage and SignatureUploadTask sends it, with the tip, to the gateway.
 * Returns RESULT_OK once the upload succeeds, RESULT_CANCELED when it fails or the signature is
 * cancelled. While this screen is open, "Signature" holds the caller's SignatureState ("DTG" or
 * "HPF"), so a caller created again meanwhile reopens it; both keys and AppState are removed on
 * the way out, which lets the caller close.
 */
public class CaptureSignatureActivity extends FragmentActivity implements TipFragment.TipListener {

    /**
     * Created anew by each showSignaturePad call; null while the tip screen is shown.
     */
    private SignatureView signatureView;
    /**
     * Set only when an upload starts; the upload handler dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * The total with the tip as digits and a dot, or null without a tip.
     */
    private String amount;

    /**
     * SignatureUploadTask sends what SUCCEEDED after a successful upload and what 0 otherwise.
     */
    private final Handler uploadHandler = new Handler() {
        // The Handler is built with no arguments while the activity is created on the main thread,
        // so this runs on the UI thread and may dismiss the dialog and finish the activity.
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Any other what, not only 0, is treated as a failure.
            if (msg.what == GatewayTask.PostResult.SUCCEEDED) {
                finishCapture(RESULT_OK);
            } else {
                Toast.makeText(CaptureSignatureActivity.this, R.string.toast_message_signature_failed, Toast.LENGTH_LONG).show();
                finishCapture(RESULT_CANCELED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsFile.saveString("Signature", SettingsFile.getString("SignatureState", this), this);

        String originalAmount = TransactionSettings.getResponseValue("Amount");
        // Without client parameters there is no tip prompt.
        String promptForTip = TransactionSettings.clientParams != null
                ? TransactionSettings.clientParams.get(getString(R.string.client_request_prompt_for_tip)) : null;

        // The tip screen needs both a case-insensitive TRUE prompt flag and an Amount in the
        // response; otherwise the pad opens directly.
        if ("TRUE".equalsIgnoreCase(promptForTip) && originalAmount != null) {
            FrameLayout container = new FrameLayout(this);
            // A fragment transaction needs a container id, and a view built in code has none until
            // it is given one.
            container.setId(View.generateViewId());
            setContentView(container);
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), TipFragment.newInstance(originalAmount.trim())).commit();
        } else {
            showSignaturePad();
        }
    }

    @Override
    public void onNoTipSelected() {
        amount = null;
        showSignaturePad();
    }

    @Override
    public void onAmountConfirmed(String totalAmount) {
        amount = totalAmount;
        // The setContentView in showSignaturePad replaces the tip container, so the fragment's
        // views leave the screen.
        showSignaturePad();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel, so it also clears the settings keys instead of only finishing.
        finishCapture(RESULT_CANCELED);
    }

    private void showSignaturePad() {
        setTitle("Signature");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        TextView prompt = new TextView(this);
        prompt.setText("Please sign below");
        prompt.setTextColor(Color.BLACK);
        prompt.setPadding(16, 16, 16, 16);
        layout.addView(prompt);

        signatureView = new SignatureView(this);
        // Zero height with weight 1 lets the pad take all the height left after the prompt and the
        // buttons.
        layout.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = addButton(buttons, "Cancel");
        Button clearButton = addButton(buttons, "Clear");
        Button acceptButton = addButton(buttons, "Accept");
        layout.addView(buttons);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCapture(RESULT_CANCELED);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any stroke counts; even a tap sets signed, because its ACTION_UP adds a line
                // point.
                if (!signatureView.isSigned()) {
                    Toast.makeText(CaptureSignatureActivity.this, "Please sign before accepting.", Toast.LENGTH_SHORT).show();
                    return;
                }
                uploadSignature();
            }
        });

        setContentView(layout);
    }

    private Button addButton(LinearLayout row, String label) {
        Button button = new Button(this);
        button.setText(label);
        // Zero width with equal weight splits the row evenly among the three buttons.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void uploadSignature() {
        // The bitmap has the pad's current size in pixels.
        TransactionSettings.signatureImage = signatureView.getSignature();
        progressDialog = ProgressDialog.show(this, "Processing", "Sending signature...", true);
        // A card read by chip sends the chip capabilities with the signature.
        boolean chipMode = TransactionSettings.cardType == CardType.CardKind.ChipReader;
        // amount is null when no tip was chosen or when the tip screen never showed.
        new SignatureUploadTask(uploadHandler, amount, chipMode).execute();
    }

    private void finishCapture(int resultCode) {
        LogWriter.logInfo(getClass().getSimpleName(), "finishCapture: " + resultCode);
        // Every exit comes here, so these keys are removed whether the signature was uploaded,
        // failed or cancelled.
        SettingsFile.remove("SignatureState", this);
        SettingsFile.remove("Signature", this);
        SettingsFile.remove("AppState", this);
        setResult(resultCode);
        finish();
    }

    /**
     * Records finger strokes as a black path on white.
     */
    static final class SignatureView extends View {
        /**
         * One path holds all strokes; each ACTION_DOWN starts a new subpath, so lifting the finger
         * leaves a gap.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean signed = false;

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction is not masked, so a second finger's pointer events and ACTION_CANCEL fall
            // to default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    signed = true;
                    break;
                default:
                    return false;
            }
            invalidate();
            // Returning true for ACTION_DOWN is what makes the view receive the rest of the
            // gesture.
            return true;
        }

        boolean isSigned() {
            return signed;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        /**
         * The signature as drawn on screen, on a white background.
         */
        Bitmap getSignature() {
            // Bitmap.createBitmap rejects a zero size, so a pad not yet laid out (0 x 0) yields a
            // blank 1 x 1 image instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap starts transparent and the view's own background is not drawn
            // here, so white is filled in first.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
