// Stand-in for the offerwall library's ticket help screen (EltetecDefaultTicketHelpActivity): a plain activity.
package com.eltetec.offerwall.ui.ticket.custom.basic;

import androidx.appcompat.app.AppCompatActivity;

public class EltetecDefaultTicketHelpActivity extends AppCompatActivity {
}
