/*
 * Shows the license page in a WebView and holds the sign-in tokens from the launching intent until
 * the user decides. Accept is enabled once the page has loaded and starts a background request
 * marking the user's EULA as accepted; on success the acceptance flag and tokens are persisted and
 * MainActivity opens, on failure the flag is saved as false and a retry toast appears. Reject
 * saves the flag as false and returns to LoginActivity. Back is swallowed, so the screen ends only
 * through one of these paths.
 */
package com.telvilix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.telvilix.R;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONException;
import org.json.JSONObject;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "EulaActivity";

    private AlertDialog mAlert;
    private Button mAccept;
    /**
     * Kept in memory only; they reach Persistence only after a successful acceptance.
     */
    private String mAccessToken, mRefreshToken;
    private long mTokenExpires;
    private String mUserId;
    /**
     * Non-null while the request runs; onClick checks it so repeated Accept taps start only one
     * request.
     */
    private PatchEulaTask mPatchTask;
    private ProgressDialog mProgress;

    @Override
    public void onBackPressed() {
        // don't allow the user to navigate out without dismissing this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        Intent intent = getIntent();
        mAccessToken = intent.getStringExtra("access_token");
        mRefreshToken = intent.getStringExtra("refresh_token");
        // A missing extra reads as 0.
        mTokenExpires = intent.getLongExtra("token_expires", 0);
        boolean termsChanged = intent.getBooleanExtra("terms_changed", false);
        mUserId = intent.getStringExtra("userId");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebView web = findViewById(R.id.webview);
        web.setWebViewClient(new OurWebViewClient());

        Button b = findViewById(R.id.reject);
        b.setOnClickListener(this);

        mAccept = findViewById(R.id.accept);
        // Stays disabled until OurWebViewClient reports the page finished loading.
        mAccept.setEnabled(false);
        mAccept.setOnClickListener(this);

        web.loadUrl(getString(R.string.eula_url));

        if (termsChanged) {
            showTermsChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no result is
        // handled after the activity is gone.
        if (mPatchTask != null) {
            mPatchTask.cancel(true);
            mPatchTask = null;
        }

        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Reject finishes this screen first, then opens LoginActivity.
        if (view.getId() == R.id.reject) {
            Persistence.saveEulaAccepted(this, false);
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else if (mPatchTask == null) {
            mPatchTask = new PatchEulaTask();
            mPatchTask.execute();
        }
    }

    private void showTermsChanged() {
        // The null check keeps a second copy from opening; the dialog cannot be cancelled, so only
        // the OK button, which clears mAlert, closes it.
        if (mAlert == null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_terms_changed_title);
            builder.setMessage(R.string.dialog_terms_changed_msg);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mAlert = null;
                        }
                    });
            mAlert = builder.create();
            mAlert.show();
        }
    }

    private class OurWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Accept stays enabled after the first page finishes.
            mAccept.setEnabled(true);
        }
    }

    private class PatchEulaTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("eula", true);
                return Api.updateUserInfo(mAccessToken, mUserId, obj);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // the dialog is already gone when the activity was destroyed
            if (mProgress != null) {
                mProgress.dismiss();
            }
            mProgress = null;
            mPatchTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            // The EULA flag and all three token values are saved before MainActivity starts, so
            // that screen sees a complete sign-in.
            if (result) {
                Persistence.saveEulaAccepted(EulaActivity.this, true);
                Persistence.saveAccessToken(EulaActivity.this, mAccessToken);
                Persistence.saveRefreshToken(EulaActivity.this, mRefreshToken);
                Persistence.saveTokenExpiration(EulaActivity.this, mTokenExpires);
                Intent intent = new Intent(EulaActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // On failure the user stays here and can press Accept again.
                Persistence.saveEulaAccepted(EulaActivity.this, false);
                Toast.makeText(EulaActivity.this, R.string.toast_please_retry,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Built on the main thread before doInBackground; it cannot be cancelled, so it closes
            // only through onCancelled or onDestroy.
            mProgress = new ProgressDialog(EulaActivity.this);
            mProgress.setTitle(R.string.prog_dialog_sign_in_title);
            mProgress.setMessage(getString(R.string.prog_dialog_sign_in_msg));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }
}
