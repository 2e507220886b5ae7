package com.app.slh;

/** Creates an account on the account server; returns 2009 with the same extras as a login. */
public class UserRegisterActivity extends UserLoginActivity {

    public UserRegisterActivity() {
        mServerPath = "register";
        mResultCode = 2009;
        mButtonText = R.string.register;
    }
}
