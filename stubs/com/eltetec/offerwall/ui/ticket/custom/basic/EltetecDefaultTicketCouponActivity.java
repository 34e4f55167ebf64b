// Stand-in for the offerwall library's ticket coupon screen (EltetecDefaultTicketCouponActivity): a plain activity.
package com.eltetec.offerwall.ui.ticket.custom.basic;

import androidx.appcompat.app.AppCompatActivity;

public class EltetecDefaultTicketCouponActivity extends AppCompatActivity {
}
