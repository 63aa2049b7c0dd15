/*
 * Shows the app's version on the about screen and opens an email chooser whose subject line
 * carries that version. initializeViews reads the package info once into the version fields, and
 * onClick reuses the combined string, so a click relies on initializeViews having run first.
 */
package dk.pelmetix.buddyfinder.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;

public class AboutFragment extends BFFragment implements View.OnClickListener {

    private TextView txtVersion;
    private Button btnSendEmail;

    private String mVersionName = "";
    private int mVersionCode = 0;
    /**
     * Stays at this default if the package lookup fails, and the email subject then shows it.
     */
    private String mVersionNameAndCode = " (0)";

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_about;
    }

    @Override
    public void findViews(View rootView) {
        txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        btnSendEmail = (Button) rootView.findViewById(R.id.btnSendEmail);
    }

    @Override
    public void initializeViews() {
        btnSendEmail.setOnClickListener(this);

        // If the app's own package can't be found, the fields keep their defaults and the version
        // text is left as the layout has it.
        try {
            PackageInfo pi = getBFActivity().getPackageManager()
                    .getPackageInfo(getBFActivity().getPackageName(), 0);
            mVersionCode = pi.versionCode;
            mVersionName = pi.versionName;
            // For example, version name "1.2" with code 7 gives "1.2 (7)".
            mVersionNameAndCode = String.format("%s (%d)", mVersionName, mVersionCode);
            txtVersion.setText(getString(R.string.about_version_format, mVersionNameAndCode));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onRefreshViews() {
    }

    @Override
    public void onClick(View v) {
        // Compares by identity, since the send button is the only view given this listener.
        if (v == btnSendEmail) {
            // A SENDTO intent with a mailto URI is matched by email apps, and the chooser lets the
            // user pick one.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                    "mailto:support@app.example"));
            i.putExtra(Intent.EXTRA_SUBJECT,
                    String.format("Vedr. Buddy Finder Android %s", mVersionNameAndCode));
            startActivity(Intent.createChooser(i, "Send email"));
        }
    }
}
