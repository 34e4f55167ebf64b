// Stand-in for the offerwall library's ticket screen base (EltetecBaseTicketActivity): shows the screen's layout
// with the tickets of stubs/ads.json in a RecyclerView and opens the screens the subclass names.
package com.eltetec.offerwall.ui.ticket.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.a.w0;

import java.util.ArrayList;
import java.util.List;

import stubdata.StubAd;
import stubdata.StubAds;

public abstract class EltetecBaseTicketActivity extends AppCompatActivity {
    public static final String EXTRA_TICKET_TITLE = "ticket_title";
    private static final String TICKET_ID = "eltetec_ticket";

    private final List<w0> tickets = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new TicketAdapter();
    private w0 selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(p());
        RecyclerView recycler = findViewById(R.id.eltetec_recycler);
        recycler.setLayoutManager(o());
        recycler.setAdapter(adapter);
        findViewById(R.id.eltetec_menu).setOnClickListener(v -> startActivity(e(this)));
        findViewById(R.id.eltetec_history).setOnClickListener(v -> startActivity(d(this)));
        findViewById(R.id.eltetec_contact).setOnClickListener(v -> startActivity(c(this)));
        findViewById(R.id.eltetec_coupon_box).setOnClickListener(v -> startActivity(a(this)));
        j();
        List<w0> response = new ArrayList<>();
        for (StubAd ad : StubAds.INSTANCE.forId(TICKET_ID)) {
            response.add(new w0(ad.getTitle(), ad.getReward()));
        }
        b(response);
    }

    /** Shows the tickets in the list. */
    protected void a(@NonNull List<w0> response) {
        tickets.clear();
        tickets.addAll(response);
        adapter.notifyDataSetChanged();
    }

    /** The default ticket view: one line of text. */
    @NonNull
    protected View a(@NonNull ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** The ticket last tapped. */
    @NonNull
    protected w0 i() {
        return selected;
    }

    @NonNull
    protected abstract Intent a(@NonNull Context context);

    @NonNull
    protected abstract Intent b(@NonNull Context context);

    @NonNull
    protected abstract Intent c(@NonNull Context context);

    @NonNull
    protected abstract Intent d(@NonNull Context context);

    @NonNull
    protected abstract Intent e(@NonNull Context context);

    protected abstract void j();

    @NonNull
    protected abstract View b(@NonNull ViewGroup parent);

    @NonNull
    protected abstract w0 m();

    @NonNull
    protected abstract RecyclerView.LayoutManager o();

    @LayoutRes
    protected abstract int p();

    protected abstract void b(@NonNull List<w0> response);

    private final class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(b(parent)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            w0 ticket = tickets.get(position);
            if (holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(ticket.title + " (" + ticket.points + "P)");
            }
            holder.itemView.setOnClickListener(v -> {
                selected = ticket;
                Context context = EltetecBaseTicketActivity.this;
                startActivity(b(context).putExtra(EXTRA_TICKET_TITLE, m().title));
            });
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }
    }
}
