/*
 * Lets a user enter a name, saves it in the app's private shared preferences under "user_name",
 * and then opens MainActivity in place of this screen. The register button is enabled only while
 * the name field has text, which is checked on each key event in the field.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.calrotia.demo.wallet.R;

public class RegisterUserActivity extends Activity {
    private EditText editUser;
    private Button btnRegister;
    /**
     * vibrator service
     */
    private Vibrator mVibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user);
        btnRegister = (Button) findViewById(R.id.register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        editUser = (EditText) findViewById(R.id.user_name);
        editUser.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false below leaves the key event to the EditText, so the typed key is
                // still applied to the text.
                if (editUser.getText().toString().length() > 0) {
                    btnRegister.setEnabled(true);
                    btnRegister.setAlpha(1.0f);
                } else {
                    btnRegister.setEnabled(false);
                    btnRegister.setAlpha(0.5f);
                }
                return false;
            }
        });
    }

    private void register() {
        mVibrator.vibrate(100);
        // The preferences file is named after the package; apply writes it asynchronously.
        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_name", editUser.getText().toString());
        editor.apply();
        // Finishing after starting MainActivity removes registration from the back stack; no
        // username extra is passed, unlike the POS screen's navigation.
        startActivity(new Intent(this,MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }
}
