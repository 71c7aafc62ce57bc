/* Stand-in for the host app's video page: it holds the TextView with id "title". */
package com.bilibili.ship.theseus.detail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnitedBizDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView title = new TextView(this);
        title.setId(getResources().getIdentifier("title", "id", getPackageName()));
        setContentView(title);
    }
}
