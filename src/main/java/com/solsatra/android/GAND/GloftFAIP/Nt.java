/*
 * Closes itself as soon as it is created when its intent carries a true boolean extra under the
 * name from Pt.getKeyName, and also whenever it is paused, so it never stays alive in the
 * background.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Nt extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String kn = Pt.getInstance().getKeyName();
        // A missing extra defaults to false, so the activity stays open until it is paused.
        boolean res = intent.getBooleanExtra(kn, false);
        if(res)
        {
            this.finish();
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        this.finish();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
}
