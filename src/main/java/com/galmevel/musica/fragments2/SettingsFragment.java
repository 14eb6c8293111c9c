/*
 * Builds a settings screen whose rows each trigger one action: the theme chooser, a feedback
 * email, the Facebook page, the app's store page, the system equalizer and the sleep timer.
 * onCreateView inflates the layout and calls bindViews, which opens the "VALUES" preferences,
 * registers this fragment as the click listener of every row and applies the custom font to the
 * labels. onClick dispatches on the view id. When a theme is chosen, applyTheme stores its number
 * under "THEME", and the dialog's restart callback relaunches KSBaseActivity.
 */
package com.galmevel.musica.fragments2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galmevel.musica.R;
import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.sleeptimer.SleepTimerDialog;
import com.galmevel.musica.utility.FontHelper;
import com.galmevel.musica.utility.ThemeChooserDialog;

public class SettingsFragment extends Fragment implements View.OnClickListener {


    /**
     * Set in bindViews from the private "VALUES" file. applyTheme writes through it, so it stays
     * null until onCreateView has run.
     */
    private SharedPreferences preferences;
    /**
     * Replaced by a fresh editor on every theme write.
     */
    private SharedPreferences.Editor editor;

    /**
     * Everything sits in one try with an empty catch. If an id is missing, binding stops at that
     * point and the rows and labels after it stay unbound, with no message shown.
     */
    private void bindViews(final View v){

        try{

            preferences = getActivity().getSharedPreferences("VALUES", Context.MODE_PRIVATE);
            editor = preferences.edit();

            RelativeLayout rlChooseTheme = (RelativeLayout)v.findViewById(R.id.relativeLayoutChooseTheme);
            rlChooseTheme.setOnClickListener(this);

            RelativeLayout rlLikeFacebook = (RelativeLayout)v.findViewById(R.id.relativeLayoutLikeFb);
            rlLikeFacebook.setOnClickListener(this);

            RelativeLayout rlRateApp = (RelativeLayout)v.findViewById(R.id.relativeLayoutRate);
            rlRateApp.setOnClickListener(this);

            RelativeLayout rlfeedback = (RelativeLayout)v.findViewById(R.id.relativeLayoutFeedback);
            rlfeedback.setOnClickListener(this);

            RelativeLayout rlTimer = (RelativeLayout)v.findViewById(R.id.relativeLayoutSetTimer);
            rlTimer.setOnClickListener(this);

            RelativeLayout rlEQ = (RelativeLayout)v.findViewById(R.id.relativeLayoutSetEQ);
            rlEQ.setOnClickListener(this);

            //Set Font
            TextView txtSetting = (TextView)v.findViewById(R.id.txtSettingInfo);
            TextView txtLikeFb = (TextView)v.findViewById(R.id.txtLikeFb);
            TextView txtRate = (TextView)v.findViewById(R.id.txtRate);
            TextView txtFeedback = (TextView)v.findViewById(R.id.txtFeedback);
            TextView txtSetTimer = (TextView)v.findViewById(R.id.txtSetTimer);
            TextView txtSetEQ = (TextView)v.findViewById(R.id.txtSetEQ);

            FontHelper.setFont(txtSetting);
            FontHelper.setFont(txtLikeFb);
            FontHelper.setFont(txtRate);
            FontHelper.setFont(txtFeedback);
            FontHelper.setFont(txtSetTimer);
            FontHelper.setFont(txtSetEQ);

        }catch (Exception ex){
        }
    }



    public void openFacebookPage(){
        try {
            // getPackageInfo throws when the Facebook app is not installed. The catch then opens
            // the page in a browser instead of in the app.
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/123456789012345")));
        } catch (Exception e){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/123456789012345")));
        }
    }

    /**
     * Tries the store app through the market scheme first. If no app handles it,
     * ActivityNotFoundException falls back to the store's web page for the same package name.
     */
    public void openRateApp(){
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY stops the store screen from staying in the history stack once the user leaves
        // it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Opens a chooser for a mail message with a prefilled subject and an empty body. Any failure
     * is silently ignored.
     */
    public void sendFeedback(){

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto: feedback@mail.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } catch (Exception e){
        }

    }


    @Override
    public void onClick(View v) {

        // Dispatches on the id of the row that was tapped. Ids with no case do nothing.
        switch (v.getId()){
            case R.id.relativeLayoutChooseTheme:{
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                ThemeChooserDialog themeChooserDialog = new ThemeChooserDialog();
                // The dialog reports the chosen theme through onThemeSelected, which persists it.
                // onRestart starts KSBaseActivity, finishes the current activity and turns off the
                // transition animation.
                themeChooserDialog.setListener(new ThemeChooserDialog.ThemeChooserListener() {
                    @Override
                    public void onThemeSelected(int themeID) {
                        applyTheme(themeID);
                    }

                    @Override
                    public void onRestart() {

                        Intent i = new Intent(getActivity(), KSBaseActivity.class);
                        startActivity(i);

                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                    }
                });
                // The tag names the dialog in the activity's fragment manager.
                themeChooserDialog.show(fm, "fragment_color_chooser");
            }

                break;
            case R.id.relativeLayoutFeedback:{
                //Open FeedBack
                sendFeedback();
            }
                break;
            case R.id.relativeLayoutLikeFb:{
                //Open Facebook
                openFacebookPage();

            }
                break;
            case R.id.relativeLayoutRate:{
               //Open market App
                openRateApp();


            }
                break;
            case R.id.relativeLayoutSetEQ:{

                try{
                    // Passes the current player's audio session id, so the system effect panel
                    // acts on that session. If the player is missing or no app offers the panel,
                    // the exception is caught and a short toast is shown.
                    MediaPlayer mediaPlayer = MusicPlaybackManager.getInstance().getMediaPlayer();
                    Intent audioEffectIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    audioEffectIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                    this.startActivityForResult(audioEffectIntent, 666);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "មិនមាន Equalizer", Toast.LENGTH_SHORT).show();
                }

            }
                break;
            case R.id.relativeLayoutSetTimer:{
                // Shows the sleep-timer dialog singleton built for the host activity.
                SleepTimerDialog.getInstance(getActivity()).show();

            }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root view's layout parameters are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.fragment_settings, null);
        bindViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();



    }



    //Change Theme Color
    public void applyTheme(int themeValue) {

        //Persist the theme index in SharedPreferences.

        switch (themeValue) {
            // Each case from 1 to 10 stores its own number under "THEME"; for example, themeValue
            // 7 stores 7. apply writes to memory at once and to disk in the background.
            case 1: {
                editor = preferences.edit();
                editor.putInt("THEME", 1).apply();
                break;
            }
            case 2: {
                editor = preferences.edit();
                editor.putInt("THEME", 2).apply();
                break;
            }
            case 3: {
                editor = preferences.edit();
                editor.putInt("THEME", 3).apply();
                break;
            }
            case 4: {
                editor = preferences.edit();
                editor.putInt("THEME", 4).apply();
                break;
            }
            case 5: {
                editor = preferences.edit();
                editor.putInt("THEME", 5).apply();
                break;
            }
            case 6: {
                editor = preferences.edit();
                editor.putInt("THEME", 6).apply();
                break;
            }
            case 7: {
                editor = preferences.edit();
                editor.putInt("THEME", 7).apply();
                break;
            }
            case 8: {
                editor = preferences.edit();
                editor.putInt("THEME", 8).apply();
                break;
            }
            case 9: {
                editor = preferences.edit();
                editor.putInt("THEME", 9).apply();
                break;
            }
            case 10: {
                editor = preferences.edit();
                editor.putInt("THEME", 10).apply();
                break;
            }
            // Any value outside 1 to 10, such as 0 or 11, writes nothing, so the stored theme
            // stays as it was.
            default:
                break;
        }

    }

}
