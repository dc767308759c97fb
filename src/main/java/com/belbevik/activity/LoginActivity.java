/*
 * Runs the sign-in screen. It shows a splash fragment, then the login fragment, and from there
 * signs the user in one of three ways: typed credentials, Twitter through a separate activity's
 * result, or Facebook through session-state callbacks. Every path ends in sendLoginRequest or
 * sendRegisterRequest, whose parsed Person goes to processLoginResponse. A null Person for a
 * social user turns into a registration with the same identity. A non-null Person hands the user
 * to the app and opens LinphoneServiceActivity. tmpFacebookUser and tmpTwitterUser carry the
 * social identity between those requests, and isResumed keeps timer and Facebook callbacks from
 * changing fragments while the activity is paused.
 */
package com.belbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.belbevik.R;
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;
import com.belbevik.manager.TwitterManager;
import com.belbevik.manager.TwitterUser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends AbstractFragmentActivity {

    /**
     * Milliseconds the splash fragment stays on screen before the timer swaps in the login
     * fragment.
     */
    private static final int SPLASH_SCREEN_VIEW_TIME = 1000;

    /**
     * Indexed by the F_ constants below. The instances are created once in onCreate, and every
     * showFragment call reuses them.
     */
    private Fragment[] fragments = new Fragment[4];
    /**
     * Makes the splash appear only on the first onResumeFragments of this instance. It is not
     * saved in the bundle, so a recreated activity starts at true again.
     */
    private boolean firstStart = true;

    /**
     * Facebook profile from the last me-request. Kept so that a null login result can fall back to
     * registering this user; cleared after a successful login.
     */
    private GraphUser tmpFacebookUser;
    /**
     * Twitter identity set from the OAuth activity result or from the saved-token check in
     * showFragment. It plays the same fallback role as tmpFacebookUser.
     */
    private TwitterUser tmpTwitterUser;
    /**
     * True between onResume and onPause. The splash timer and the Facebook callback check it so
     * they don't commit fragment transactions while the activity is paused.
     */
    private boolean isResumed = false;
    private UiLifecycleHelper uiHelper;
    /**
     * Passed to UiLifecycleHelper, so every Facebook session state change arrives at
     * facebookOnSessionStateChange.
     */
    private Session.StatusCallback statusCallback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    facebookOnSessionStateChange(session, state, exception);
                }
            };

    /**
     * Positions in the fragments array. They must match the order of the assignments in onCreate.
     */
    private static final int F_SPLASH_SCREEN = 0;
    private static final int F_LOGIN = 1;
    private static final int F_REGISTER = 2;
    public static final int F_HELP = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The helper must exist before any lifecycle method below forwards to it, so it is built
        // first.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        fragments[F_SPLASH_SCREEN] = new SplashScreenFragment();
        fragments[F_LOGIN] = new LoginFragment();
        fragments[F_REGISTER] = new RegisterUsernameFragment();
        fragments[F_HELP] = new HelpFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        System.out.println("onPostResume");
        // The splash shows only on the first pass and only when the intent has no true "logout"
        // extra. For example, an intent carrying logout=true goes straight to the login fragment.
        if (!getIntent().getBooleanExtra("logout", false) && firstStart) {
            showFragment(F_SPLASH_SCREEN);
            firstStart = false;
            // The one-shot Timer fires on its own thread after 1000 ms. It cancels itself to end
            // that thread, then posts to the UI thread because fragment transactions must run
            // there. If the activity is paused when it fires, nothing is shown; the next resume
            // takes the else branch instead, because firstStart is already false.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isResumed)
                                showFragment(F_LOGIN);
                        }
                    });
                }
            };
            timer.schedule(task, SPLASH_SCREEN_VIEW_TIME);
        } else
            showFragment(F_LOGIN);
        // Runs on every onResumeFragments. The response body is read as a single Integer and
        // passed to checkNewerVersion; a parse failure is only printed.
        NetworkManager.requestGetVersion(new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    Integer val = NetworkManager.MAPPER.readValue(response, Integer.class);
                    getApp().checkNewerVersion(val);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == RESULT_OK) {
            tmpTwitterUser = data.getParcelableExtra("twitter_user");
            sendLoginRequest(tmpTwitterUser.getUsername() + "@twitter", ApplicationUtils.sha1(tmpTwitterUser.getId()), tmpTwitterUser.getId(), false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        System.out.println("onSaveInstanceState");
        // The Facebook helper's state is written before super saves the rest.
        uiHelper.onSaveInstanceState(savedState);
        super.onSaveInstanceState(savedState);
    }

    /**
     * Callbacks that arrive while paused are dropped. The loop calls popBackStack once per counted
     * entry to empty the back stack. Only the OPENED state fetches the user; every other state is
     * just logged.
     */
    final void facebookOnSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only make changes if the activity is visible
        if (isResumed) {
            FragmentManager manager = getSupportFragmentManager();
            // Get the number of entries in the back stack
            int backStackSize = manager.getBackStackEntryCount();
            // Clear the back stack
            for (int i = 0; i < backStackSize; i++) {
                manager.popBackStack();
            }
            Log.d("BelbeVik", "facebook state: " + state.toString());
            if (state.equals(SessionState.OPENED)) {
                facebookGetUserInfo(session);
            }
        }
    }

    final void facebookGetUserInfo(Session session) {
        // This progress indicator is hidden in processFacebookResponse. The completion callback is
        // posted to the UI thread before that method runs.
        showProgress();
        Request request = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(final GraphUser me, Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processFacebookResponse(me);
                            }
                        });
                    }
                }
        );
        Request.executeBatchAsync(request);
    }

    /**
     * Decides the outcome of a login. When me is null, it retries as a registration using the
     * stored social identity, preferring Facebook if both are set; otherwise it reports
     * AUTH_FAILED and logs out. Example: Facebook username "u1" with id "42" logs in as
     * "u1@facebook" with sha1("42"). A null result registers that same login, and the registered
     * Person comes back here with afterRegistration true.
     */
    final void processLoginResponse(Person me, String password, boolean afterRegistration) {
        if (me == null) {
            // FACEBOOK/TWITTER NOT REGISTERED USER
            if (tmpFacebookUser != null)
                sendRegisterRequest(tmpFacebookUser.getFirstName(), tmpFacebookUser.getLastName(), tmpFacebookUser.getUsername() + "@facebook", ApplicationUtils.sha1(tmpFacebookUser.getId()), tmpFacebookUser.getId(), true);
            else if (tmpTwitterUser != null)
                sendRegisterRequest(tmpTwitterUser.getName(), null, tmpTwitterUser.getUsername() + "@twitter", ApplicationUtils.sha1(tmpTwitterUser.getId()), tmpTwitterUser.getId(), false);
            else {
                showMessage(getString(R.string.AUTH_FAILED));
                getApp().logout();
            }
        } else {
            // password is the exact value sent to the server: a sha1 hash for interactive logins,
            // and the stored value for background relogin.
            me.setPassword(password);

            getApp().login(me, tmpFacebookUser, tmpTwitterUser, afterRegistration);
            // Cleared only after the hand-off, because login() still receives both social objects.
            tmpFacebookUser = null;
            tmpTwitterUser = null;
            finish();
            Intent intent = new Intent();
            intent.putExtra("afterRegistration", afterRegistration);
            intent.setClass(this, LinphoneServiceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A null Person here means the username was taken. Otherwise the new account is logged in at
     * once, flagged as after registration.
     */
    final void processRegisterResponse(Person me, String password) {
        if (me == null)
            showMessage(getString(R.string.USERNAME_BUSY));
        else
            processLoginResponse(me, password, true);
    }

    final void processFacebookResponse(GraphUser me) {
        // Hides the progress shown by facebookGetUserInfo. A null me ends the flow silently.
        hideProgress();
        if (me != null) {
            // Stored before the request so that processLoginResponse can fall back to Facebook
            // registration.
            tmpFacebookUser = me;
            sendLoginRequest(me.getUsername() + "@facebook", ApplicationUtils.sha1(me.getId()), me.getId(), true, false);
        }
    }

    ////////////////////////////////////////////////
    //////////FRAGMENT CALBACKS
    ////////////////////////////////////////////////
    public void twitterButtonClicked(View view) {
        // The result comes back to onActivityResult under request code 4.
        Intent startIntent = new Intent(this, OAuthTwitterLoginActivity.class);
        startActivityForResult(startIntent, 4);
    }

    public void loginButtonClicked(View view) {
        // The views are looked up in the activity's whole hierarchy, so this works only while the
        // login fragment is displayed. Input is trimmed, and the first empty field gets focus
        // without sending anything. The password is sha1-hashed before sending; a null socialId
        // and a false facebook flag mark a credential login.
        EditText nicknameField = (EditText) findViewById(R.id.nicknameField);
        EditText passwordField = (EditText) findViewById(R.id.passwordField);
        String nickname = nicknameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (nickname.length() == 0)
            nicknameField.requestFocus();
        else if (password.length() == 0)
            passwordField.requestFocus();
        else {
            // Toggle the soft keyboard
            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            sendLoginRequest(nickname, ApplicationUtils.sha1(password), null, false, false);
        }
    }

    public void registerButtonClicked(View view) {
        showFragment(F_REGISTER);
    }

    /**
     * The checks run in order and stop at the first failure: an empty field gets focus, an invalid
     * email or a password mismatch shows a message, and nothing is sent. R.id.passwordField also
     * exists in the login layout; the lookup finds whichever fragment is currently shown.
     */
    public void signupButtonClicked(View view) {
        EditText firstNameField = (EditText) findViewById(R.id.firstNameField);
        EditText lastNameField = (EditText) findViewById(R.id.lastNameField);
        EditText emailField = (EditText) findViewById(R.id.emailField);
        EditText passwordField = (EditText) findViewById(R.id.passwordField);
        EditText repeatField = (EditText) findViewById(R.id.repeatField);
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String repeat = repeatField.getText().toString().trim();

        if (firstName.length() == 0)
            firstNameField.requestFocus();
        else if (lastName.length() == 0)
            lastNameField.requestFocus();
        else if (email.length() == 0)
            emailField.requestFocus();
        else if (!ApplicationUtils.isValidEmail(email)) {
            emailField.requestFocus();
            showMessage(getString(R.string.email_not_valid));
        }
        else if (password.length() == 0)
            passwordField.requestFocus();
        else if (repeat.length() == 0)
            repeatField.requestFocus();
        else if (!password.equals(repeat))
            showMessage(getString(R.string.PASSWORDS_MISMATCH));
        else {
            ApplicationUtils.hideKeyboard(this);
            // The email becomes the username. There is no social id, and the Facebook flag is
            // false.
            sendRegisterRequest(firstName, lastName, email, ApplicationUtils.sha1(password), null, false);
        }
    }
    ////////////////////////////////////////////////
    /////////////HTTP
    ////////////////////////////////////////////////

    private void sendLoginRequest(final String login, final String password, String socialId, boolean facebook, final boolean background) {
        // Sends login and password as given, without hashing here. background is true only for the
        // automatic "common" relogin in showFragment; in that case a parse failure is logged
        // instead of shown to the user.
        showProgress();
        NetworkManager.requestLogin(login, password, socialId, facebook, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    Person me = NetworkManager.MAPPER.readValue(response, Person.class);
                    processLoginResponse(me, password, false);
                } catch (IOException e) {
                    if (background) {
                        Log.e(getClass().toString(), "background authentication failed", e);
                    } else {
                        showMessage(getString(R.string.INTERNAL_ERROR));
                    }
                }
            }
        });
    }

    private void sendRegisterRequest(String firstName, String lastName, String username, final String password, String socialId, boolean facebook) {
        // Any response that can't be parsed into a Person shows INTERNAL_ERROR, with no background
        // mode.
        showProgress();
        NetworkManager.requestRegister(firstName, lastName, username, password, socialId, facebook, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    Person me = NetworkManager.MAPPER.readValue(response, Person.class);
                    processRegisterResponse(me, password);
                } catch (IOException e) {
                    showMessage(getString(R.string.INTERNAL_ERROR));
                }
            }
        });
    }

    /**
     * Swaps the cached fragment into fragment_container and hides any progress indicator. Showing
     * the login fragment also starts an automatic relogin based on getLastLoginType(). "common"
     * resends the saved username and password without hashing again. "twitter" validates the saved
     * token and logs out if tokenIsValid returns null. "facebook" reuses an active session only if
     * it is already OPENED. Any other value sends nothing. Because Cancel on help and register
     * returns here too, each return repeats this check.
     */
    final void showFragment(int fragmentIndex) {
        System.out.println("showFragment: " + fragmentIndex);
        hideProgress();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_container, fragments[fragmentIndex]);
        transaction.commit();
        if (fragmentIndex == F_LOGIN) {
            if ("common".equals(getApp().getLastLoginType())) {
                sendLoginRequest(getApp().getUsername(), getApp().getPassword(), null, false, true);
            } else if ("twitter".equals(getApp().getLastLoginType())) {
                tmpTwitterUser = TwitterManager.tokenIsValid(getApp().getTwitterAT(), getApp().getTwitterATS(), getApp().getTwitterUserId());
                if (tmpTwitterUser != null)
                    sendLoginRequest(tmpTwitterUser.getUsername() + "@twitter", ApplicationUtils.sha1(tmpTwitterUser.getId()), tmpTwitterUser.getId(), false, false);
                else
                    getApp().logout();
            } else if ("facebook".equals(getApp().getLastLoginType())) {
                Session session = Session.getActiveSession();
                if (session != null && session.getState().equals(SessionState.OPENED))
                    facebookGetUserInfo(session);
            }
        }
    }
    ////////////////////////////////////////////////
    /////////////FRAGMENTS
    ////////////////////////////////////////////////
    public static class SplashScreenFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_splash_screen, container, false);
        }
    }

    /**
     * Sets up the login form. The Facebook LoginButton is given the FRIENDS audience and the
     * publish_actions permission; session changes it causes reach facebookOnSessionStateChange
     * through uiHelper's callback. In the nav bar, the left button is hidden and the right button
     * opens the help fragment.
     */
    public static class LoginFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_login, container, false);
            LoginButton authButton = (LoginButton) view.findViewById(R.id.facebookButton);
            authButton.setDefaultAudience(SessionDefaultAudience.FRIENDS);
            authButton.setPublishPermissions(Arrays.asList("publish_actions"));
            // The same field ids are read by loginButtonClicked. Only their hints are set here.
            TextView txt = (TextView) view.findViewById(R.id.nicknameField);
            txt.setHint(getString(R.string.email_address));
            txt = (TextView) view.findViewById(R.id.passwordField);
            txt.setHint(getString(R.string.password));
            txt = (TextView) view.findViewById(R.id.nav_bar_title);
            txt.setText(getString(R.string.fotocall));
            Button btn = (Button) view.findViewById(R.id.nav_bar_lbtn);
            btn.setVisibility(View.INVISIBLE);
            btn = (Button) view.findViewById(R.id.nav_bar_rbtn);
            btn.setVisibility(View.VISIBLE);
            btn.setText(getString(R.string.help));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity) getActivity()).showFragment(F_HELP);
                }
            });

            return view;
        }
    }

    /**
     * Renders help_text as HTML. The left nav button, labelled Cancel, goes back to the login
     * fragment, which also reruns the automatic relogin in showFragment.
     */
    public static class HelpFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help, container, false);
            TextView txt = (TextView) view.findViewById(R.id.help_fgt_textview);
            txt.setText(Html.fromHtml(getString(R.string.help_text)));
            txt = (TextView) view.findViewById(R.id.nav_bar_title);
            txt.setText(getString(R.string.help));
            Button btn = (Button) view.findViewById(R.id.nav_bar_lbtn);
            btn.setVisibility(View.VISIBLE);
            btn = (Button) view.findViewById(R.id.nav_bar_rbtn);
            btn.setVisibility(View.INVISIBLE);
            btn = (Button) view.findViewById(R.id.nav_bar_lbtn);
            btn.setText(getString(R.string.cancel));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity)getActivity()).showFragment(F_LOGIN);
                }
            });

            return view;
        }
    }

    /**
     * Shows the sign-up form, whose fields are read through the activity's findViewById in
     * signupButtonClicked. The left nav button, labelled Cancel, returns to login, and the right
     * button is hidden.
     */
    public static class RegisterUsernameFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_register, container, false);
            TextView txt = (TextView) view.findViewById(R.id.nav_bar_title);
            txt.setText(getString(R.string.create_account));
            Button btn = (Button) view.findViewById(R.id.nav_bar_lbtn);
            btn.setVisibility(View.VISIBLE);
            btn = (Button) view.findViewById(R.id.nav_bar_rbtn);
            btn.setVisibility(View.INVISIBLE);
            btn = (Button) view.findViewById(R.id.nav_bar_lbtn);
            btn.setText(getString(R.string.cancel));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity)getActivity()).showFragment(F_LOGIN);
                }
            });

            return view;
        }
    }


}
