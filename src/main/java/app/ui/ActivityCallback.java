/*
 * Holds a request code and the MainActivity it belongs to, implementing j_2; the class declares no
 * methods of its own.
 */
package app.ui;

import com.rallarix.app.MainActivity;

import p0.j_2;

public final class ActivityCallback implements j_2
{
    public final int request;
    public final MainActivity activity;

    public ActivityCallback(int request, MainActivity activity) {this.request = request; this.activity = activity;}   
}
