// Stand-in for the offerwall library's ticket terms screen base (EltetecBaseTicketTermActivity): shows the
// subclass's code and returns to the screen it names.
package com.eltetec.offerwall.ui.ticket.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.eltetec.offerwall.R;

public abstract class EltetecBaseTicketTermActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(k());
        TextView code = findViewById(R.id.eltetec_term_content);
        code.setText(l());
        findViewById(R.id.eltetec_term_ok).setOnClickListener(v -> {
            startActivity(a(this));
            finish();
        });
    }

    @NonNull
    protected abstract Intent a(@NonNull Context context);

    @LayoutRes
    protected abstract int k();

    @NonNull
    protected abstract String l();
}
