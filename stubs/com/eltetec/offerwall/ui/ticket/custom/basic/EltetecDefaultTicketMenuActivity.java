// Stand-in for the offerwall library's ticket menu screen (EltetecDefaultTicketMenuActivity): a plain activity.
package com.eltetec.offerwall.ui.ticket.custom.basic;

import androidx.appcompat.app.AppCompatActivity;

public class EltetecDefaultTicketMenuActivity extends AppCompatActivity {
}
