/*
 * Relays the incoming intent, copied with its extras (or an empty one if there is none), to the
 * app's main activity in the same package with new-task, clear-top and URI grant flags, adding any
 * collected text as EXTRA_TEXT, then finishes at once.
 */
package com.obrera.gate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrevo.repair.ShareText;

public class ShareProxy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        String text = ShareText.collect(source);
        Intent target = source == null ? new Intent() : new Intent(source);
        target.setClassName(getPackageName(), "com.quaretor.app.MainActivity");
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (text != null) target.putExtra(Intent.EXTRA_TEXT, text);
        // A failed launch is swallowed so that finish() still runs and this activity never stays
        // on screen.
        try { startActivity(target); } catch (Exception ignored) {}
        finish();
    }
}
