// Stand-in for the offerwall library's ticket coupon-detail screen (EltetecDefaultTicketCouponDetailActivity): a plain activity.
package com.eltetec.offerwall.ui.ticket.custom.basic;

import androidx.appcompat.app.AppCompatActivity;

public class EltetecDefaultTicketCouponDetailActivity extends AppCompatActivity {
}
