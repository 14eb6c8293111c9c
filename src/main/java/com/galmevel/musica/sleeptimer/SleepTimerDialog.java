/*
 * Offers a sleep timer dialog that pauses the current song once a chosen number of hours and
 * minutes has passed. A single shared instance holds the timer and the running flag; getInstance
 * stores the given context and rebuilds the dialog and its views, and show then sets the
 * Start/Stop label from the running flag before displaying it, so getInstance must be called
 * before show. The start button's label doubles as its mode: as Start it reads the spinners and
 * starts a one-second countdown that shows the time left and pauses playback at the end; as Stop
 * it cancels the countdown. The timer outlives the dialog's views.
 */
package com.galmevel.musica.sleeptimer;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevel.musica.R;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.models.Song;

import java.util.ArrayList;
import java.util.List;

public class SleepTimerDialog {

    private Button startButton;
    private Button cancelButton;
    private Spinner hourSpinner;
    private Spinner minuteSpinner;
    private TextView timeLeftView;
    private Dialog dialog;
    private Context context;
    private CountDownTimer countDownTimer;
    /**
     * Created eagerly; every caller shares this object, its timer and its running state.
     */
    private static final SleepTimerDialog instance = new SleepTimerDialog();
    /**
     * Becomes true on the first tick and false on finish or stop; show reads it to pick the button
     * label.
     */
    private boolean running = false;

    private void setUpDialog()
    {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_time);
        dialog.setTitle(R.string.set_timer);

        dialog.setCanceledOnTouchOutside(false);

        startButton = (Button)dialog.findViewById(R.id.btnStart);
        cancelButton = (Button)dialog.findViewById(R.id.btnCancel);
        hourSpinner = (Spinner)dialog.findViewById(R.id.spinnerHour);
        minuteSpinner = (Spinner)dialog.findViewById(R.id.spinnerMinute);
        timeLeftView = (TextView)dialog.findViewById(R.id.lblTimeLeft);

        // hour choices: 0 to 23
        List<String> hourChoices =  new ArrayList<String>();

        // Gives 24 entries, "0" through "23".
        for (int i=0; i<= 23; i++)
        {
            hourChoices.add("" + i);
        }

        int textViewResourceId = R.layout.sleep_spinner_item;
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<String>(
                this.context, textViewResourceId, hourChoices);

        hourAdapter.setDropDownViewResource(textViewResourceId);
        hourSpinner.setAdapter(hourAdapter);

        // minute choices: 0 to 60
        List<String> minuteChoices =  new ArrayList<String>();

        // "60" is selectable, so 0 hours and 60 minutes runs for 3,600,000 ms, the same as 1 hour
        // and 0 minutes.
        for (int i=0; i<= 60; i++)
        {
            minuteChoices.add("" + i);
        }

        ArrayAdapter<String> minuteAdapter = new ArrayAdapter<String>(
                this.context, textViewResourceId, minuteChoices);

        minuteAdapter.setDropDownViewResource(textViewResourceId);
        minuteSpinner.setAdapter(minuteAdapter);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String timerText = startButton.getText().toString();

                // The current label decides the mode: the start text begins a countdown, any other
                // text stops it.
                if (timerText.equalsIgnoreCase(context.getResources().getString(R.string.sleep_start))) {

                    // Spinner entries are the digit strings built above, so parsing them yields
                    // the chosen numbers.
                    long hh = Long.parseLong(hourSpinner.getSelectedItem().toString());
                    long mm = Long.parseLong(minuteSpinner.getSelectedItem().toString());

                    // With nothing chosen no timer starts and the label stays Start.
                    if ((hh == 0) && (mm == 0))
                        return;

                    startButton.setText(R.string.sleep_stop);

                    long totalTimerMs = 0;

                    // For 1 hour and 30 minutes: 1 × 60 × 60000 = 3,600,000 plus 30 × 60000 =
                    // 1,800,000 gives 5,400,000 ms.
                    if (hh > 0) {
                        hh = hh * 60 * 60000;

                        totalTimerMs += hh;
                    }

                    if (mm > 0) {
                        mm = mm * 60000;

                        totalTimerMs += mm;
                    }

                    // Any earlier countdown is cancelled so only one can pause playback.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Ticks every 1000 ms, so the label refreshes once per second.
                    countDownTimer = new CountDownTimer(totalTimerMs, 1000) {

                        public void onTick(long millisUntilFinished) {

                            running = true;
                            // For 5,399,000 ms left: 5399 s mod 60 gives 59 s, 89 min mod 60 gives
                            // 29 min and 1 h, shown as "01:29:59".
                            long sec = (millisUntilFinished/1000)%60;
                            long min = (millisUntilFinished/(1000*60))%60;
                            long hr  = (millisUntilFinished/(1000*60*60))%24;

                            String timeLeft = String.format("%02d:%02d:%02d", hr, min, sec);

                            timeLeftView.setText(timeLeft);
                        }

                        // Resets the label and display before pausing, so reopening the dialog
                        // shows Start.
                        public void onFinish() {
                            running = false;

                            timeLeftView.setText("00:00:00");

                            startButton.setText(R.string.sleep_start);

                            Song currentSong = MusicPlaybackManager.getInstance().getCurrentSong();

                            // With no current song there is nothing to pause.
                            if (currentSong != null) {
                                MusicPlaybackManager.getInstance().pause(currentSong);
                            }
                        }

                    }.start();

                }
                else {
                    running = false;

                    startButton.setText(R.string.sleep_start);

                    // Clearing the field lets the next start create a fresh timer.
                    countDownTimer.cancel();
                    countDownTimer = null;

                    timeLeftView.setText("00:00:00");
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the dialog; a running countdown continues and still pauses playback.
                dialog.dismiss();
            }
        });
    }

    public static SleepTimerDialog getInstance(Context context)
    {
        // Each call swaps the context and rebuilds the dialog; timer callbacks read the fields, so
        // they then update the newest dialog's views.
        instance.context = context;
        instance.setUpDialog();

        return instance;
    }

    public void show()
    {
        // dialog is null only if getInstance has not been called yet.
        if (dialog != null) {
            if (running) {
                startButton.setText(R.string.sleep_stop);
            }
            else {
                startButton.setText(R.string.sleep_start);
            }

            dialog.show();
        }
    }
}
