package com.belmevik.magicadminpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belmevik.magicadminpro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/** View binding for res/layout/activity_main.xml, written as the generator would write it. */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final LinearProgressIndicator topProgressBar;
    public final WebView webView;
    public final View bottomNavDivider;
    public final BottomNavigationView bottomNav;
    public final MaterialButton floatingQuickPill;
    public final LinearLayout splashOverlay;
    public final TextView splashServerLabel;
    public final LinearLayout offlineOverlay;
    public final TextView offlineHostBadge;
    public final TextView offlineDetails;
    public final MaterialButton btnRetryConnection;
    public final MaterialButton btnChangePortFromOffline;
    public final LinearLayout portSetupOverlay;
    public final TextView portSetupFieldLabel;
    public final EditText inputConnectionPort;
    public final TextView portSetupErrorText;
    public final MaterialButton btnSaveConnectionPort;
    public final MaterialButton btnCancelPortSetup;
    public final LinearLayout biometricLockOverlay;
    public final MaterialButton btnUnlockBiometric;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        topProgressBar = rootView.findViewById(R.id.topProgressBar);
        webView = rootView.findViewById(R.id.webView);
        bottomNavDivider = rootView.findViewById(R.id.bottomNavDivider);
        bottomNav = rootView.findViewById(R.id.bottomNav);
        floatingQuickPill = rootView.findViewById(R.id.floatingQuickPill);
        splashOverlay = rootView.findViewById(R.id.splashOverlay);
        splashServerLabel = rootView.findViewById(R.id.splashServerLabel);
        offlineOverlay = rootView.findViewById(R.id.offlineOverlay);
        offlineHostBadge = rootView.findViewById(R.id.offlineHostBadge);
        offlineDetails = rootView.findViewById(R.id.offlineDetails);
        btnRetryConnection = rootView.findViewById(R.id.btnRetryConnection);
        btnChangePortFromOffline = rootView.findViewById(R.id.btnChangePortFromOffline);
        portSetupOverlay = rootView.findViewById(R.id.portSetupOverlay);
        portSetupFieldLabel = rootView.findViewById(R.id.portSetupFieldLabel);
        inputConnectionPort = rootView.findViewById(R.id.inputConnectionPort);
        portSetupErrorText = rootView.findViewById(R.id.portSetupErrorText);
        btnSaveConnectionPort = rootView.findViewById(R.id.btnSaveConnectionPort);
        btnCancelPortSetup = rootView.findViewById(R.id.btnCancelPortSetup);
        biometricLockOverlay = rootView.findViewById(R.id.biometricLockOverlay);
        btnUnlockBiometric = rootView.findViewById(R.id.btnUnlockBiometric);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
