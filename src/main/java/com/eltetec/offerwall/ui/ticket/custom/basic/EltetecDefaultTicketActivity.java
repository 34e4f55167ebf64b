/*
 * Configures the ticket screen that EltetecBaseTicketActivity drives. Each Intent override points
 * the base class at one of this package's default coupon, coupon detail, help, history or menu
 * activities. The view and list hooks hand their arguments straight back to base-class methods.
 * The list is laid out as a two-column grid in the eltetec_activity_ticket layout.
 */
package com.eltetec.offerwall.ui.ticket.custom.basic;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.a.w0;
import com.eltetec.offerwall.ui.ticket.base.EltetecBaseTicketActivity;

import java.util.List;

public class EltetecDefaultTicketActivity extends EltetecBaseTicketActivity {

    @NonNull
    @Override
    protected Intent a(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketCouponActivity.class);
    }

    @Override
    protected void j() {
    }

    @NonNull
    @Override
    protected View b(@NonNull ViewGroup parent) {
        // Only a(Context) is declared in this class, so a ViewGroup argument resolves to an
        // inherited a method.
        return a(parent);
    }

    @NonNull
    @Override
    protected Intent c(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketHelpActivity.class);
    }

    @NonNull
    @Override
    protected Intent d(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketHistoryActivity.class);
    }

    @NonNull
    @Override
    protected Intent e(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketMenuActivity.class);
    }

    @NonNull
    @Override
    protected w0 m() {
        return i();
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager o() {
        // Two spans per row, filled row by row: five items take three rows, and the last row holds
        // one item.
        return new GridLayoutManager(this, 2);
    }

    @LayoutRes
    @Override
    protected int p() {
        return R.layout.eltetec_activity_ticket;
    }

    @Override
    protected void b(@NonNull List<w0> response) {
        a(response);
    }

    @NonNull
    @Override
    protected Intent b(@NonNull Context context) {
        return new Intent(context,EltetecDefaultTicketCouponDetailActivity.class);
    }
}
