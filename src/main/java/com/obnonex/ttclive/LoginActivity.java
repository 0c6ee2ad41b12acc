/*
 * Runs the sign-in screen on top of LaunchActivity. A tap on the sign-in button trims the login
 * and refuses an empty login or password with a toast. Otherwise it disables the button and shows
 * the spinner, then passes both values to the inherited signIn; onSignInFailed reverses those two
 * steps and shows the given message. The forgot-password link opens a dialog whose OK sends the
 * trimmed address through a Retrofit ServiceApi call, then toasts the reply's message field or a
 * generic error.
 */
package com.obnonex.ttclive;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obnonex.ttclive.Interface.ServiceApi;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/*
 * Sign-in form: user name and password, and a forgot-password request by e-mail.
 */
public class LoginActivity extends LaunchActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Private, so inside this class it serves only the Retrofit client that checkEmail builds.
     */
    private static final String BASE_URL = "https://new.tracker.example";

    private EditText loginField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView forgotPassword;

    @Override
    protected void initScreen() {
        // The layout must be set before findViews, or each findViewById there returns null and the
        // listeners below fail on null fields.
        setContentView(R.layout.activity_login);
        findViews();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the login is trimmed, so a login of spaces alone counts as empty, while the
                // password is checked and sent exactly as typed.
                String login = loginField.getText().toString().trim();
                String password = passwordField.getText().toString();
                if (login.length() == 0 || password.length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.fill_login_and_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabling the button keeps a second tap from starting another sign-in while one
                // is running; onSignInFailed is what turns it back on.
                loginButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                signIn(login, password);
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog();
            }
        });
    }

    private void findViews() {
        loginField = (EditText) findViewById(R.id.login_name_field);
        passwordField = (EditText) findViewById(R.id.login_password_field);
        loginButton = (Button) findViewById(R.id.login_button);
        progressBar = (ProgressBar) findViewById(R.id.login_progressbar);
        forgotPassword = (TextView) findViewById(R.id.login_forgot_password);
    }

    @Override
    protected void onSignInFailed(int messageId) {
        // Undoes the button and spinner changes made before signIn, so the user can try again.
        loginButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void forgotPasswordDialog() {
        // Final so the OK listener can read what was typed when OK is pressed, not when the dialog
        // is built.
        final EditText mail = new EditText(this);
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mail.setHint(R.string.email);
        new AlertDialog.Builder(this)
                .setTitle(R.string.forgot_password)
                .setView(mail)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty or malformed address is not checked here; it is sent to the
                        // server as is.
                        checkEmail(mail.getText().toString().trim());
                    }
                })
                .show();
    }

    private void checkEmail(String mail) {
        // A new client is built for each request, with Gson turning the reply into a JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        Call<JsonObject> call = serviceApi.checkEmail(mail);
        // enqueue returns at once; the toast comes from whichever callback runs when the request
        // ends.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                // Retrofit leaves the body null for an unsuccessful HTTP status, so that case
                // shows the generic message.
                if (response.body() != null) {
                    Toast.makeText(LoginActivity.this, response.body().get("message").getAsString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.somethings_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                Toast.makeText(LoginActivity.this, R.string.somethings_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
