/*
 * Terms screen whose l() hook picks one of two fixed codes from the value that g3.c().j(this)
 * returns; its layout is eltetec_activity_ticket_term.
 */
package com.eltetec.offerwall.ui.ticket.custom.basic;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.a.g3;
import com.eltetec.offerwall.ui.ticket.base.EltetecBaseTicketTermActivity;

/**
 * Terms screen for the default ticket flow; its Intent override returns to
 * EltetecDefaultTicketActivity.
 */
public class EltetecDefaultTicketTermActivity extends EltetecBaseTicketTermActivity {

    @NonNull
    @Override
    protected Intent a(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketActivity.class);
    }

    @LayoutRes
    @Override
    protected int k() {
        return R.layout.eltetec_activity_ticket_term;
    }

    @NonNull
    @Override
    protected String l() {

        String value = g3.c().j(this);
        // Only an exact match keeps the first code, and any other value, including one that
        // differs in case or spacing, yields the second. value must be non-null because equals is
        // called on it.
        if(value.equals("911626")){
            return "911626";
        }else{
            return "910693";
        }
    }
}
