// Stand-in for the offerwall library's ticket history screen (EltetecDefaultTicketHistoryActivity): a plain activity.
package com.eltetec.offerwall.ui.ticket.custom.basic;

import androidx.appcompat.app.AppCompatActivity;

public class EltetecDefaultTicketHistoryActivity extends AppCompatActivity {
}
