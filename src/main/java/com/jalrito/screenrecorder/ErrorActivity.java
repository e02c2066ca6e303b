package com.jalrito.screenrecorder;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.ServiceActions;

/**
 * Shows a failure: the TITLE and MESSAGE extras, in the warning colour when the warning extra is
 * true and in the error colour otherwise.
 */
public class ErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        String title = getIntent().getStringExtra("TITLE");
        setupToolbar(title);
        TextView titleText = findViewById(R.id.error_title);
        titleText.setText(title);
        titleText.setTextColor(ContextCompat.getColor(this,
                getIntent().getBooleanExtra(ServiceActions.warningAction, false) ? R.color.warming_color : R.color.error_color));
        ((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra(ServiceActions.messageExtra));
        findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
