/*
 * First-run screen that stores the user's name and then hands off to the main screen. When the
 * setup flag is already true, onCreate goes straight to the main screen. Otherwise the register
 * button saves the name and the flag together and moves on, so later launches skip this screen.
 */
package net.welletia.magtxtonlineapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class SetupActivity extends ActionBarActivity implements View.OnClickListener{

    private EditText name;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features can only be requested before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // After showMain, the rest of onCreate still runs, because finish() only marks the
        // activity to close.
        if(preferences.contains("setup") && preferences.getBoolean("setup", false)){
            showMain();
        }

        name = (EditText) findViewById(R.id.name);
        registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed but does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.registerButton){
            String val = name.getText().toString();
            if(validateName(val)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("name", val);
                edit.putBoolean("setup", true);
                // name and setup are committed in one write, so the flag is never saved without
                // the name.
                edit.commit();
                showMain();
            }
        }
    }

    private void showMain() {
        startActivity(Main.newInstance(this));
        finish();
    }

    /**
     * Rejects only an empty string. A whitespace-only name passes, because isEmpty checks length
     * alone. The error appears on the field itself.
     */
    private boolean validateName(String val){
        boolean valid = true;
        if(TextUtils.isEmpty(val)){
            name.setError("Name cannot be empty");
            valid = false;
        }
        return valid;
    }
}
