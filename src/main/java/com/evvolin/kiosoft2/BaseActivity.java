package com.evvolin.kiosoft2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.utils.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The frame of the app's screens: the navigation drawer, the title bar, the bottom bar and a
 * progress bar around the screen's own content.
 */
public class BaseActivity extends AppCompatActivity {
    protected NavigationView mNavigationView;
    protected TextView mTitle;
    protected ImageView mMenuBtn;
    protected ImageView bottom_home_img;
    protected TextView bottom_home_tv;
    protected ImageView bottom_request_service_img;
    protected TextView bottom_request_service_tv;
    protected ProgressBar progressBar;
    /** The signed-in user's id; empty when nobody is signed in. */
    protected String mainId;
    protected Context mContext;
    protected Gson gson = new Gson();
    /** The queue of machine updates, device name to tokens: see Utils.UPDATE_QUEUE_FILE. */
    protected HashMap<String, ArrayList<String>> bgUploadMap;
    /** The device and token of the machine update being sent. */
    protected String targetDeviceName;
    protected String targetDeviceNameToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /** Sets the frame and puts the screen's content layout into it. */
    protected void initFrame(int layoutId) {
        setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.content_frame), true);
        mNavigationView = findViewById(R.id.nav_view);
        mTitle = findViewById(R.id.actionbar_title);
        mMenuBtn = findViewById(R.id.actionbar_menu_icon);
        bottom_home_img = findViewById(R.id.bottom_home_img);
        bottom_home_tv = findViewById(R.id.bottom_home_tv);
        bottom_request_service_img = findViewById(R.id.bottom_request_service_img);
        bottom_request_service_tv = findViewById(R.id.bottom_request_service_tv);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void progressBarOn() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void progressBarOff() {
        progressBar.setVisibility(View.GONE);
    }

    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(this);
    }

    /**
     * The session has expired: forgets it, tells the user why and leaves the screen (signing in
     * again is the sign-in screen's part, which is not in this program).
     */
    public void logout(String message) {
        progressBarOff();
        ConfigManager.clearSession();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }
}
