/*
 * Shows the current user's contact details in editable fields, writes edits back to that user, and
 * checks a password change. onCreateView takes the User from AppDelegate, sets up a one-time tip
 * overlay, binds the eight text fields and fills five of them. doWork copies the five contact
 * fields back into that same User object and stores it. changePassword validates the three
 * password fields. onResume styles the host's toolbar for this screen and onPause hides the soft
 * keyboard. The shared user field is set only in onCreateView, so initFields, doWork and
 * changePassword all need the view to have been created first.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.FragmentInteface;
import com.obnonex.ttclive.Models.User;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.Button;

public class ProfileFragment extends Fragment implements FragmentInteface {

    private static final String TAG = "ProfileFragment";

    private MaterialEditText firstName;
    private MaterialEditText surName;
    private MaterialEditText mobile;
    private MaterialEditText phone;
    private MaterialEditText email;
    private MaterialEditText current;
    private MaterialEditText password;
    private MaterialEditText confirmPassword;
    private View view;

    /**
     * Set in onAttach; the cast there makes attaching fail unless the host activity implements
     * AppInterface, and onResume depends on it for the toolbar and float button.
     */
    private AppInterface fragmentHolder;
    /**
     * The same User instance AppDelegate returned in onCreateView; doWork and changePassword
     * change it in place rather than working on a copy made here.
     */
    private User user;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description as the message, so the log names the host
            // that lacks AppInterface.
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Must be read before initFields, which dereferences user without a null check.
        user = AppDelegate.getInstance().getCurrentUser();

        initHint(view);
        findViews(view);
        initFields();

        return view;
    }


    /**
     * The tip shows only when tips are on globally and the per-screen key "showTipsProfile" is
     * still true (true by default when never written). Tapping the background only hides it for
     * now. OK also persists the choice: with the checkbox image selected, dontShowTips turns tips
     * off for every screen; otherwise only this screen's key is set false.
     */
    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if (AppDelegate.getInstance().isShowTips() &&
                AppDelegate.getSharedPreferences().getBoolean("showTipsProfile", true)) {
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_card_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.profile_checkbox).setVisibility(View.VISIBLE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_card_view).setVisibility(View.GONE);
                view.findViewById(R.id.profile_checkbox).setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_card_view).setVisibility(View.GONE);
                view.findViewById(R.id.profile_checkbox).setVisibility(View.GONE);
                if(view.findViewById(R.id.profile_checkbox_image).isSelected()) {
                    AppDelegate.getInstance().dontShowTips();
                }else{
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsProfile", false).apply();
                }
            }
        });

        // Flips the selected state of the checkbox image; the OK handler reads that state to
        // choose between turning tips off globally or for this screen only.
        view.findViewById(R.id.profile_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.findViewById(R.id.profile_checkbox_image).isSelected()) {
                    view.findViewById(R.id.profile_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.profile_checkbox_image).setSelected(true);
                }
            }
        });
    }

    private void findViews(final View view) {
        firstName = (MaterialEditText) view.findViewById(R.id.profile_name_field);
        surName = (MaterialEditText) view.findViewById(R.id.profile_surname_field);
        mobile = (MaterialEditText) view.findViewById(R.id.profile_mobile_field);
        phone = (MaterialEditText) view.findViewById(R.id.profile_phone_field);
        email = (MaterialEditText) view.findViewById(R.id.profile_email_field);
        current = (MaterialEditText) view.findViewById(R.id.profile_current_password_field);
        password = (MaterialEditText) view.findViewById(R.id.profile_password_field);
        confirmPassword = (MaterialEditText) view.findViewById(R.id.profile_confirm_password_field);
    }

    /**
     * The three password fields are left empty, so changePassword sees a zero-length current
     * password unless the user types one.
     */
    private void initFields() {
        firstName.setText(user.firstName);
        surName.setText(user.surName);
        mobile.setText(user.mobile);
        phone.setText(user.telephone);
        email.setText(user.email);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentHolder.initFloatButton();
        fragmentHolder.setToolBarTitle(getString(R.string._profile));
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.cube_title));
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Returns early when detached, because the input service is fetched through the activity.
     */
    private void hideKeyboard() {
        if (getActivity() == null)
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing to hide when no view has focus
        try {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Overwrites all five contact fields with whatever is typed, empty strings included, then
     * hands the same object back to AppDelegate.
     */
    @Override
    public void doWork() {
        user.firstName = firstName.getText().toString();
        user.surName = surName.getText().toString();
        user.mobile = mobile.getText().toString();
        user.telephone = phone.getText().toString();
        user.email = email.getText().toString();

        AppDelegate.getInstance().setCurrentUser(user);
    }

    /**
     * Returns true only when the current password is non-empty and equals user.password, and the
     * new password is non-empty and matches its confirmation; the new value is stored in
     * user.confirmPassword. Example: user.password "abc", current "abc", new "x1", confirm "x1"
     * gives true. An empty current field gives false silently, a wrong one shows a Snackbar, and a
     * mismatch returns false with no message.
     */
    @Override
    public boolean changePassword() {
        boolean pass = false;

        if (current.getText().toString().length() != 0) {

            if (!user.password.equals(current.getText().toString())) {
                Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.current_password_is_incorrect, Snackbar.LENGTH_SHORT).show();
            } else {
                if (password.getText().toString().length() != 0
                        && password.getText().toString().equals(confirmPassword.getText().toString())) {
                    user.confirmPassword = password.getText().toString();
                    pass = true;
                }
            }
        }
        return pass;
    }
}
