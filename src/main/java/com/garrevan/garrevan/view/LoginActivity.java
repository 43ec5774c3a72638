/*
 * Signs an account in: onClick checks the two fields and passes them to
 * ProductAdapterHelper.login, and the reply arrives later as a Message in handleMsg. The trimmed
 * account name is kept in a field between the click and the reply, so the reply stores whatever
 * was typed at the most recent valid click. On 2011 the token goes to AccountUtils and the account
 * name to the private "login" preferences before the screen closes; on 2012 the text in msg.obj is
 * toasted and the screen stays open.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.util.AccountUtils;

/**
 * Sign-in (route app_login): account and password; on success stores the token and closes (the
 * devices then load).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /** Where the signed-in account name is kept (shown by MyAccountActivity). */
    static final String PREFS = "login";
    /**
     * MyAccountActivity reads this same preferences file and key, so renaming either one leaves
     * the name shown there empty.
     */
    static final String KEY_ACCOUNT = "account";

    private EditText accountEdit;
    private EditText passwordEdit;
    private View loginButton;
    private View backImage;

    /**
     * Set at each valid login click and written to preferences only when the 2011 reply arrives.
     */
    private String account;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        accountEdit = findViewById(R.id.edit_account);
        passwordEdit = findViewById(R.id.edit_password);
        loginButton = findViewById(R.id.btn_login);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        loginButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.login);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.btn_login) {
            // Only the account is trimmed; the password is sent exactly as typed, surrounding
            // spaces included.
            account = accountEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            // An empty account (or one of only spaces) or an empty password stops here with a
            // toast, and no request is sent.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                ToastUtils.showToast(R.string.login_input_empty);
                return;
            }
            ProductAdapterHelper.login(account, password);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        if (msg.what == 2011) {
            AccountUtils.setToken((String) msg.obj);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finish can follow without waiting.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, account).apply();
            finish();
        } else if (msg.what == 2012) {
            ToastUtils.showToast((String) msg.obj);
        }
    }
}
