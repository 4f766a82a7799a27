/*
 * Activity whose only behaviour is to show the compose layout.
 */
package org.melberia.android.tumbletail;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ComposeActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compose);
    }

}
