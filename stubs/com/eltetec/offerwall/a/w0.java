// Stand-in for the offerwall library's ticket item (a.w0): a ticket's title and its price in points.
package com.eltetec.offerwall.a;

public class w0 {
    public final String title;
    public final long points;

    public w0(String title, long points) {
        this.title = title;
        this.points = points;
    }
}
