/*
 * Lets the user type a six-character code on an on-screen keypad of digits and the letters A to F,
 * shows each character in its own box, and on OK maps the code to a setup type before moving to
 * the next walkthrough step. Every key and both delete controls go through handleKeyInput, which
 * keeps the input string and the six boxes in step and enables OK only once the sixth character is
 * in. The OK handler passes input to determineSetupType. An "ERROR" result opens a dialog, and any
 * other result is put in front of the code and handed to the Wi-Fi connecting step as its "ssid"
 * extra.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppState;
import app.common.LocalizedAppCompatActivity;

import com.Melberel.EnMesh.R;

public class  Activity_Walkthrough_step_4_6digit extends LocalizedAppCompatActivity{

    /**
     * Message area at the top, filled from a string resource that contains HTML markup.
     */
    TextView messageText;
    /**
     * One box per character of input; box n shows the character at index n-1 of input.
     */
    TextView digit1,digit2,digit3,digit4,digit5,digit6;

    /**
     * Shared between the click handler set in onCreate and handleKeyInput, which turns it on at
     * six characters and off on any delete.
     */
    TextView okButton;
    TextView key1, key2, key3,key4,key5,key6,key7,key8,key9,key0,keyA,keyB,keyC,keyD,keyE,keyF;
    Button backspaceButton;

    RelativeLayout backLayout;
    /**
     * Set in onCreate from the logged-in flag in AppState.
     */
    Boolean ready = false;

    /**
     * Characters typed so far, from zero to six long; only handleKeyInput changes it.
     */
    String input ="";

    /**
     * Starts as "EMRSetup" but is replaced by determineSetupType on every OK press, so the
     * starting value is never sent on.
     */
    String setupType = "EMRSetup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which is why these window
        // calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_4_6digit);
        ready = AppState.getLoggedIn();


        messageText = (TextView)findViewById( R.id.textView_message);
        // Html.fromHtml renders the markup in the resource instead of showing it as literal tags.
        messageText.setText(Html.fromHtml(getResources().getString(R.string.wizard_step4_qrcode_scanner_6digitcode_message)));

        digit1 = findViewById(R.id.textView_digit1); digit2 = findViewById(R.id.textView_digit2);
        digit3 = findViewById(R.id.textView_digit3); digit4 = findViewById(R.id.textView_digit4);
        digit5 = findViewById(R.id.textView_digit5); digit6 = findViewById(R.id.textView_digit6);

        okButton = findViewById(R.id.btn_ok); okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupType = determineSetupType(input);
                // Logged at error level under the tag "Result", so the chosen type appears in
                // logcat even with strict filtering.
                Log.e("Result",setupType);

                if(setupType.equals("ERROR")){
                    showErrorDialog(getResources().getString(R.string.wizard_step4_qrcode_scanner_6digitcode_errormessage));
                }else {
                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    i.setClass(Activity_Walkthrough_step_4_6digit.this, Activity_Walkthrough_step_5_wificonnecting.class);
                    // The type and code are joined with no separator, e.g. "ESRSetup" and "218740"
                    // give "ESRSetup218740".
                    b.putString("ssid", setupType + input);
                    i.putExtras(b);
                    startActivity(i);
                    // finish removes this screen from the back stack, so leaving the Wi-Fi step
                    // does not come back to the keypad.
                    finish();
                }
            }
        });

        // Letter keys A to F; together with the digit keys below they allow hexadecimal
        // characters, each appended through handleKeyInput.
        keyA = findViewById(R.id.btn_a); keyA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("A");
            }
        });
        keyB = findViewById(R.id.btn_b); keyB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("B");
            }
        });
        keyC = findViewById(R.id.btn_c); keyC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("C");
            }
        });
        keyD = findViewById(R.id.btn_d); keyD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("D");
            }
        });
        keyE = findViewById(R.id.btn_e); keyE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("E");
            }
        });
        keyF = findViewById(R.id.btn_f); keyF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("F");
            }
        });

        key1 = findViewById(R.id.btn_1); key1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("1");
            }
        });
        key2 = findViewById(R.id.btn_2); key2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("2");
            }
        });
        key3 = findViewById(R.id.btn_3); key3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("3");
            }
        });
        key4 = findViewById(R.id.btn_4); key4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("4");
            }
        });
        key5 = findViewById(R.id.btn_5); key5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("5");
            }
        });
        key6 = findViewById(R.id.btn_6); key6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("6");
            }
        });
        key7 = findViewById(R.id.btn_7); key7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("7");
            }
        });
        key8 = findViewById(R.id.btn_8); key8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("8");
            }
        });
        key9 = findViewById(R.id.btn_9); key9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("9");
            }
        });
        key0 = findViewById(R.id.btn_0); key0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("0");
            }
        });

        // The back area and the backspace button both send "function", so each removes the last
        // character rather than leaving the screen.
        backLayout = findViewById(R.id.btn_back); backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("function");
            }
        });

        backspaceButton = findViewById(R.id.btn_backs);backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyInput("function");
            }
        });



    }
    /**
     * Appends value as the next character, or removes the last one when value is "function", and
     * updates the matching box and the OK button state to agree with input.
     */
    public void handleKeyInput(String value){

        if(!value.equals("function")){
            // One-based box the new character would fill, e.g. with "12" already typed this is 3.
            int position = input.length() + 1;
            // At position 7 the code is already full, so extra key presses are dropped before
            // anything changes.
            if(position>=7){
                return;
            }else{
                input += value;
            }

            switch(position){
                case 1: digit1.setText(value) ; break;
                case 2: digit2.setText(value) ; break;
                case 3: digit3.setText(value) ; break;
                case 4: digit4.setText(value) ; break;
                case 5: digit5.setText(value) ; break;
                // Only the sixth character enables OK, colours it blue and makes it fully opaque.
                case 6: digit6.setText(value) ; okButton.setEnabled(true); okButton.setTextColor(getResources().getColor(R.color.basic_blue)); okButton.setAlpha(1.0f) ;break;
            }
        }else{
            // Any delete greys out OK at half opacity, because the code can no longer be six
            // characters long.
            okButton.setTextColor(getResources().getColor(R.color.cool_grey));
            okButton.setEnabled(false);
            okButton.setAlpha(0.5f);
            // Read before trimming, so position names the box that held the removed character; on
            // empty input nothing is trimmed and no case matches, leaving the boxes as they are.
            int position = input.length();
            if(position!=0){
                input = input.substring(0,input.length()-1);
            }
            switch(position){
                case 1: digit1.setText("") ; break;
                case 2: digit2.setText("") ; break;
                case 3: digit3.setText("") ; break;
                case 4: digit4.setText("") ; break;
                case 5: digit5.setText("") ; break;
                case 6: digit6.setText("") ; break;
            }
        }

    }

    /**
     * Shows message in a modal dialog whose title comes from a shared failure string; its single
     * button closes the dialog and leaves the typed code in place.
     */
    public void showErrorDialog(String message){

        new AlertDialog.Builder(this)

                .setTitle(getResources().getString(R.string.settings_firmware_downloading_fail_title))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing else to do here, because AlertDialog dismisses itself when a
                        // button is pressed.
                        return;
                    }
                }).show();
    }

    /**
     * Maps a code to "ESRSetup", "EMRSetup" or "ERROR". All-digit codes are checked against fixed
     * ranges in order, and the first branch whose test holds decides the result; codes that
     * contain a letter are decided by their first character alone.
     */
    public static String determineSetupType(String sn) {
        // Input comes only from the keypad, so in practice it is either all digits or contains a
        // letter from A to F.
        boolean isNumeric = sn.matches("\\d+(?:\\.\\d+)?");
        if (isNumeric) {
            System.out.println("Matches");
            // A six-digit value stays below 1,000,000, so parsing cannot overflow an int.
            int deviceNumber = Integer.parseInt(sn);
            if(218733 <= deviceNumber && deviceNumber <=218752)
            {
                return "ESRSetup";
            }
            else if (225354 <= deviceNumber && deviceNumber<= 225383)
            {
                return "ESRSetup";
            }
            else if (219302 <= deviceNumber && deviceNumber<= 219321)
            {
                return "ESRSetup";
            }
            else if (232130 <= deviceNumber && deviceNumber<= 232179)
            {
                return "ESRSetup";
            }
            else if( 32180 <= Integer.parseInt(sn.substring(0, sn.length()- 1)) && Integer.parseInt(sn.substring(0, sn.length() - 1)) <= 32229)
            {
                // Only a last digit of 1 or 2 returns here; otherwise the else-if chain is already
                // spent, so "322003" drops through to "ERROR" without reaching the EMR ranges
                // below.
                if (sn.substring(sn.length() - 1).equals("1") || sn.substring(sn.length() - 1).equals("2")) {
                    return "ESRSetup";
                }
            }

            else if( 220785 <= deviceNumber && deviceNumber<= 220786)
            {
                return "EMRSetup";
            }
            else if(220753 <= deviceNumber && deviceNumber<= 220754)
            {
                return "EMRSetup";
            }
            else if(223205 <= deviceNumber && deviceNumber<= 223654)
            {
                return "EMRSetup";
            }
            else if(223964 <= deviceNumber && deviceNumber<= 224013)
            {
                return "EMRSetup";
            }
            else if(205778 <= deviceNumber && deviceNumber<= 205827)
            {
                return "EMRSetup";
            }
            else if( 23005 <= Integer.parseInt(sn.substring(0, sn.length()- 1)) && Integer.parseInt(sn.substring(0, sn.length() - 1)) <= 23104)
            {
                if (sn.substring(sn.length() - 1).equals("1") || sn.substring(sn.length() - 1).equals("2")) {
                    return "EMRSetup";
                }
            }
        } else {
            System.out.println("No Match");
            System.out.println(sn.substring(0, 1));
            // e.g. "A1B2C3" gives "EMRSetup" and "B00000" gives "ESRSetup"; a code such as
            // "1A0000" starts with neither letter and returns "ERROR".
            if (sn.substring(0, 1).equals("A")) {
                return "EMRSetup";
            } else if (sn.substring(0, 1).equals("B")) {
                return "ESRSetup";
            }
        }
        // Reached by any numeric code outside every range and by any non-numeric code that does
        // not start with A or B.
        return "ERROR";
    }


    @Override
    protected void onResume() {
        // Only the base behaviour runs; nothing on screen is refreshed when the activity returns.
        super.onResume();

    }

    @Override
    protected void onPause() {
        // Typed input stays in the fields across pause and resume, since nothing here clears it.
        super.onPause();
    }


}
