package org.melberia.android.tumbletail;

import android.os.Bundle;

import fragment.DialogManagerOwner;

public class ComposeActivity extends DialogManagerOwner
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compose);
    }

}
