/*
 * Shown when the WAN port check fails, and offers retry, back or skip. Retry, the back button and
 * the back key all just finish, returning to the screen underneath. Activity_Walkthrough_step_8
 * stays open beneath this one, so its onResume runs the check again. Skip moves on to the login
 * password step.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;

public class Activity_Walkthrough_step_8_checktwenport_fail  extends LocalizedActivity {

  TextView title, message, skipBtn;
  Button backBtn, WireLesSetting;
  ImageView radioImage;
  /**
   * From AppState.getLoggedIn(); true switches to the step 5 title, the progress image and the
   * slave message.
   */
  Boolean isSlave = false;

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState );
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_walkthrough_step_8_checkwenport_fail);

    title = (TextView)findViewById(android.support.v4.R.id.title);
    radioImage = (ImageView)findViewById(R.id.radio);
    isSlave = AppState.getLoggedIn();
    message = (TextView)findViewById(R.id.message);
    WireLesSetting = (Button) findViewById(R.id.wizard_btn_retry);

    if(isSlave){
      title.setText("5.");
      radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_5);
      message.setText(getResources().getString(R.string.wizard_step7_checkinternet_fail_message1_slave));
    }

    // Retrying means returning to the check screen underneath.
    WireLesSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    backBtn = (Button)findViewById( R.id.btn_back );
    backBtn.setOnClickListener( new View.OnClickListener() {
      public void onClick( View v ) {
        finish();
      }
    } );

    skipBtn = (TextView)findViewById( R.id.btn_skip );
    skipBtn.setOnClickListener( new View.OnClickListener() {
      public void onClick( View v ) {
        Intent intent = new Intent( Activity_Walkthrough_step_8_checktwenport_fail.this, Activity_Walkthrough_step_9_loginpw.class );
        startActivity( intent );
        // Closes this screen so that back from the login step does not return here.
        finish();
      }
    } );
  }
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // A RESULT_OK from an activity started for a result closes this screen as well.
    if( resultCode == RESULT_OK )
    {
      finish();
    }
  }
}
