/*
 * Shows one account screen inside a fragment host, choosing it from an integer mode passed in the
 * launching intent. createFragment maps the mode to a login, logged-in, profile or
 * password-forgotten fragment and hands that fragment all of the intent's extras as its arguments.
 * Closing the activity plays a modal exit animation.
 */
package at.elsatro.ui.myimmmo;

import androidx.fragment.app.Fragment;

import app.base.BaseFragmentActivity;

import account.LoggedInFragment;
import account.LoginFragment;
import account.PasswordForgottenFragment;
import account.ProfileFragment;

import at.elsatro.R;

public class MyELSATROActivity extends BaseFragmentActivity
{
    /**
     * The key is the class's canonical name plus a suffix, which keeps it distinct from extras
     * that other classes put in the same intent.
     */
    public static String extraModeKey = MyELSATROActivity.class.getCanonicalName() + ".extraMode";

    private Fragment fragment;

    @Override
    public void finish()
    {
        super.finish();

        // This call comes after super.finish() so that the exit animation applies to this activity
        // as it closes.
        overridePendingTransition(-1, R.anim.modal_parent_out);
    }

    @Override
    protected Fragment createFragment()
    {
        // With no extra in the intent the mode is 0, so the login screen is shown.
        int mode = getIntent().getIntExtra(extraModeKey, 0);

        // Unknown modes keep the previously created fragment
        switch (mode)
        {
            case 0:
            {
                fragment = new LoginFragment();

                break;
            }

            case 1:
            {
                fragment = new LoggedInFragment();

                break;
            }

            case 3:
            {
                fragment = new ProfileFragment();

                break;
            }

            case 4:
            {
                fragment = new PasswordForgottenFragment();

                break;
            }
        }

        if (fragment != null)
        {
            // The arguments include every extra in the intent, the mode key among them.
            fragment.setArguments(getIntent().getExtras());
        }

        return fragment;
    }

    @Override
    protected String getScreenName()
    {
        return "MyELSATRO";
    }
}
