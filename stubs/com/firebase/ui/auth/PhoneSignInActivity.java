// Stand-in for FirebaseUI Auth's phone sign-in screen (a sign-in service, not rebuilt here): the number
// entered, with its country code, is signed in through the FirebaseAuth stand-in with an unsigned
// JWT-shaped token; back gives RESULT_CANCELED and no response.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;

public class PhoneSignInActivity extends Activity {

    EditText phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneText = new EditText(this);
        phoneText.setHint("+79001234567");
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        Button button = new Button(this);
        button.setText("Войти");
        button.setOnClickListener(v -> signIn());
        layout.addView(phoneText);
        layout.addView(button);
        setContentView(layout);
    }

    void signIn() {
        String phone = "+" + phoneText.getText().toString().replaceAll("[^0-9]", "");
        if (phone.length() < 8) {
            phoneText.setError("Введите номер телефона");
            return;
        }
        String payload = "{\"phone_number\":\"" + phone + "\"}";
        String token = "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        FirebaseAuth.getInstance().signInWithCustomToken(token).addOnSuccessListener(result -> {
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PHONE, phone));
            finish();
        });
    }
}
